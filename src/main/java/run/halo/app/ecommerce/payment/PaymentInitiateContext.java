package run.halo.app.ecommerce.payment;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * What a provider needs to start a payment.
 */
@Builder
public record PaymentInitiateContext(
    Order order,
    List<OrderItem> orderItems,
    PaymentMethod method,
    PaymentSession session,
    String notifyUrl,
    @Nullable String returnUrl,
    @Nullable PaymentResponseType preferredResponseType,
    String description,
    BigDecimal amount
) {
}
