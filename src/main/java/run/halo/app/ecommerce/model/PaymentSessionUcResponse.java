/*
 * Builds the customer's view of a payment session by combining the session's amount, status and
 * times with the code of its order and the id and name of its payment method; the gateway trade
 * number is left out.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;

/**
 * A payment session as the customer sees it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentSessionUcResponse {

    private String sessionCode;

    private String orderCode;

    /**
     * Null when the view was built without a payment method.
     */
    private @Nullable Long paymentMethodId;

    private @Nullable String paymentMethodName;

    private BigDecimal amount;

    private PaymentSessionStatus status;

    private Instant expireAt;

    private @Nullable Instant paidAt;

    private Instant createdAt;

    /**
     * Fills the Lombok builder field by field; the order supplies only its code, and a null method
     * leaves the method id and name null.
     */
    public static PaymentSessionUcResponse from(Order order, PaymentSession session,
        @Nullable PaymentMethod method) {
        return PaymentSessionUcResponse.builder()
            .sessionCode(session.getSessionCode())
            .orderCode(order.getOrderCode())
            .paymentMethodId(method == null ? null : method.getId())
            .paymentMethodName(method == null ? null : method.getName())
            .amount(session.getAmount())
            .status(session.getStatus())
            .expireAt(session.getExpireAt())
            .paidAt(session.getPaidAt())
            .createdAt(session.getCreatedAt())
            .build();
    }
}
