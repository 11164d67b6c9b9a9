/*
 * Reactive R2DBC repository for fulfillments, with a derived query that lists every fulfillment of
 * one order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Fulfillment;

/**
 * Repository for the fulfillments of orders.
 */
@Repository
public interface FulfillmentRepository extends R2dbcRepository<Fulfillment, Long> {

    Flux<Fulfillment> findAllByOrderId(Long orderId);
}
