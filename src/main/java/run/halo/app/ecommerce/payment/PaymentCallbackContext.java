package run.halo.app.ecommerce.payment;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * The session that a gateway's notification is about, with its method and order.
 */
@Builder
public record PaymentCallbackContext(PaymentSession session, PaymentMethod method, Order order) {
}
