/*
 * Builds the customer-facing view of an order by copying the order's code, statuses, total,
 * address, notes and timestamps into a record and attaching the item list that the caller passes
 * in.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.OrderShippingAddress;

/**
 * An order with its items, as the customer sees it.
 */
public record OrderResponse(
    String orderCode,
    Order.OrderStatus status,
    Order.OrderPaymentStatus paymentStatus,
    Order.OrderFulfillmentStatus fulfillmentStatus,
    BigDecimal totalAmount,
    @Nullable OrderShippingAddress shippingAddress,
    @Nullable String customerNotes,
    @Nullable Instant paidAt,
    Instant createdAt,
    List<OrderItem> items
) {
    /**
     * The items are taken as given rather than loaded from the order, so the caller must fetch the
     * order's items itself.
     */
    public static OrderResponse from(Order order, List<OrderItem> items) {
        return new OrderResponse(order.getOrderCode(), order.getStatus(),
            order.getPaymentStatus(), order.getFulfillmentStatus(), order.getTotalAmount(),
            order.getShippingAddress(), order.getCustomerNotes(), order.getPaidAt(),
            order.getCreatedAt(), items);
    }
}
