package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.FulfillmentUcResponse;

/**
 * Service for the fulfillments of orders.
 */
public interface FulfillmentService {

    /**
     * Lists the fulfillments of the customer's order.
     */
    Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId);
}
