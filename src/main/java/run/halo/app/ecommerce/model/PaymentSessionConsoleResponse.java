/*
 * Builds the admin view of a payment session by copying its code, amount, status, gateway trade
 * number and timestamps and adding the id and name of its payment method.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;

/**
 * A payment session with its gateway details, for the shop's admin side.
 */
public record PaymentSessionConsoleResponse(
    String sessionCode,
    @Nullable Long paymentMethodId,
    @Nullable String paymentMethodName,
    BigDecimal amount,
    PaymentSessionStatus status,
    @Nullable String gatewayTradeNo,
    Instant expireAt,
    @Nullable Instant paidAt,
    Instant createdAt
) {
    /**
     * The method is optional: when it is null, both the method id and the method name come out
     * null, while the session fields are still filled in.
     */
    public static PaymentSessionConsoleResponse from(PaymentSession session,
        @Nullable PaymentMethod method) {
        return new PaymentSessionConsoleResponse(session.getSessionCode(),
            method == null ? null : method.getId(), method == null ? null : method.getName(),
            session.getAmount(), session.getStatus(), session.getGatewayTradeNo(),
            session.getExpireAt(), session.getPaidAt(), session.getCreatedAt());
    }
}
