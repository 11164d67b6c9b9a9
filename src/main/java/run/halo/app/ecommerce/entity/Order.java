/*
 * Maps one orders row: its code, customer and sales channel, three status enums, the total and an
 * optional shipping address kept as JSON. When Spring Data auditing is enabled, it fills createdAt
 * on insert and updatedAt on each save.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An order placed by a customer through a sales channel.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("orders")
public class Order {

    @Id
    private Long id;

    private String orderCode;

    private Long customerId;

    private Long salesChannelId;

    /**
     * Order status, payment progress and fulfillment progress are three independent enum fields,
     * each stored separately.
     */
    private OrderStatus status;

    private OrderPaymentStatus paymentStatus;

    private OrderFulfillmentStatus fulfillmentStatus;

    private BigDecimal totalAmount;

    /**
     * Held as its own JSON value rather than as a reference to a UserAddress row, so later edits
     * to a saved address do not reach the order.
     */
    private @Nullable OrderShippingAddress shippingAddress;

    private @Nullable String customerNotes;

    private @Nullable Instant paidAt;

    @CreatedDate
    private Instant createdAt;

    @LastModifiedDate
    private Instant updatedAt;

    public enum OrderStatus {
        OPEN,
        CLOSED
    }

    public enum OrderPaymentStatus {
        PENDING,
        AUTHORIZING,
        PAID
    }

    public enum OrderFulfillmentStatus {
        UNFULFILLED,
        FULFILLED,
        RECEIVED
    }
}
