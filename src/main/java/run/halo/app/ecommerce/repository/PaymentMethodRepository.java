/*
 * Reactive R2DBC repository for payment methods.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentMethod;

/**
 * Repository for payment methods.
 */
@Repository
public interface PaymentMethodRepository extends R2dbcRepository<PaymentMethod, Long> {

    /**
     * Returns only the enabled methods among the given ids; disabled or unknown ids are dropped
     * without an error.
     */
    Flux<PaymentMethod> findAllByIdInAndIsEnabledTrue(Collection<Long> ids);
}
