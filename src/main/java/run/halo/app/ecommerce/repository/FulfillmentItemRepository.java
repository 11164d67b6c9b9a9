/*
 * Reactive R2DBC repository for fulfillment items, with a derived query that lists the items of
 * one fulfillment by its id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.FulfillmentItem;

/**
 * Repository for the items of fulfillments.
 */
@Repository
public interface FulfillmentItemRepository extends R2dbcRepository<FulfillmentItem, Long> {

    Flux<FulfillmentItem> findAllByFulfillmentId(Long fulfillmentId);
}
