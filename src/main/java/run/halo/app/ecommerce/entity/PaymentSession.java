/*
 * Maps one payment_sessions row: a single attempt to pay an order through a payment method, with
 * its own session code, amount, status and expiry time. The gateway trade number, the gateway
 * payload and paidAt may be null. When auditing is enabled, it fills createdAt and updatedAt.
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
 * One attempt to pay an order with a payment method.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("payment_sessions")
public class PaymentSession {

    @Id
    private Long id;

    private Long orderId;

    private Long paymentMethodId;

    private String sessionCode;

    private PaymentSessionStatus status;

    private BigDecimal amount;

    private @Nullable String gatewayTradeNo;

    /**
     * Kept as plain text, unlike the JSON-mapped record types, so none of the converters in the
     * config package apply to it.
     */
    private @Nullable String gatewayPayload;

    private Instant expireAt;

    private @Nullable Instant paidAt;

    @CreatedDate
    private Instant createdAt;

    @LastModifiedDate
    private Instant updatedAt;

    public enum PaymentSessionStatus {
        PENDING,
        SUCCESS,
        AUTHORIZED,
        FAILED,
        EXPIRED,
        CANCELLED
    }
}
