package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.jspecify.annotations.Nullable;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderResponse;

/**
 * Service for customers' orders.
 */
public interface OrderService {

    /**
     * Creates an open order, pending payment, from a checkout context.
     *
     * @param customerId customer id
     * @param checkoutContext the checked items, totals, notes, channel and address
     * @return the created order
     */
    Mono<OrderCreateResult> createOrder(Long customerId, CheckoutContext checkoutContext);

    /**
     * Gets an order of the customer; another customer's order reads as missing.
     */
    Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode);

    /**
     * Pages the customer's orders that match the query.
     */
    Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId, OrderUcQuery query,
        Pageable pageable);

    /**
     * Marks a fulfilled order of the customer as received.
     */
    Mono<Void> markOrderAsReceived(Long customerId, String orderCode);

    /**
     * Holds the created order as the customer sees it.
     */
    record OrderCreateResult(OrderResponse order) {
    }

    /**
     * The filter of the customer's order list.
     */
    record OrderUcQuery(@Nullable OrderPaymentStatus paymentStatus) {

        /**
         * Documents the optional paymentStatus query parameter. required(false) matches the
         * nullable field.
         */
        public static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("paymentStatus")
                .description("Only orders in this payment status.")
                .implementation(OrderPaymentStatus.class)
                .required(false));
        }
    }
}
