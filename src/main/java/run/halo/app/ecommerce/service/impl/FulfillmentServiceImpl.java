/*
 * Lists the fulfillments of one customer's order, each paired with its items. The order is looked
 * up by code and customer id together, so a code that belongs to another customer fails the same
 * way as an unknown code. After that, each fulfillment of the order is fetched and combined with
 * its own items into one response.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Default implementation of {@link FulfillmentService}.
 */
@Service
@RequiredArgsConstructor
class FulfillmentServiceImpl implements FulfillmentService {

    private final OrderRepository orderRepository;

    private final FulfillmentRepository fulfillmentRepository;

    private final FulfillmentItemRepository fulfillmentItemRepository;

    @Override
    public Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // An empty order lookup becomes a NotFoundException before any fulfillment query runs.
        // concatMap keeps the fulfillments in the order the repository returns them. It loads the
        // item list of one fulfillment at a time, and a fulfillment with no items still yields a
        // response with an empty list.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException("Order not found: " + orderCode)))
            .flatMapMany(order -> fulfillmentRepository.findAllByOrderId(order.getId()))
            .concatMap(fulfillment -> fulfillmentItemRepository
                .findAllByFulfillmentId(fulfillment.getId())
                .collectList()
                .map(items -> FulfillmentUcResponse.from(fulfillment, items)));
    }
}
