/*
 * Reactive R2DBC repository for cart rows; each of its own derived queries filters by customer id.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;

/**
 * Repository for the rows of customers' carts.
 */
@Repository
public interface CartItemRepository extends R2dbcRepository<CartItem, Long> {

    Flux<CartItem> findAllByCustomerId(Long customerId);

    Flux<CartItem> findAllByCustomerIdAndIdIn(Long customerId, Collection<Long> ids);

    /**
     * Finds the customer's existing row for a variant, so adding the same variant again updates
     * that row.
     */
    Mono<CartItem> findByCustomerIdAndProductVariantId(Long customerId, Long productVariantId);
}
