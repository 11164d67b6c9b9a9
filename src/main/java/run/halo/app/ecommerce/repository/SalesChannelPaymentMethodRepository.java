/*
 * Reactive R2DBC repository for the link rows between sales channels and payment methods, read per
 * channel and deleted in bulk.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannelPaymentMethod;

/**
 * Repository for the links between sales channels and payment methods.
 */
@Repository
public interface SalesChannelPaymentMethodRepository
    extends R2dbcRepository<SalesChannelPaymentMethod, Long> {

    Flux<SalesChannelPaymentMethod> findAllBySalesChannelId(Long salesChannelId);

    /**
     * Deletes by channel or by method in one call, so neither side has to load its links first.
     */
    Mono<Void> deleteAllBySalesChannelId(Long salesChannelId);

    Mono<Void> deleteAllByPaymentMethodId(Long paymentMethodId);
}
