package run.halo.app.ecommerce.payment;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * The session whose state is asked of the gateway, with its method and order.
 */
@Builder
public record PaymentQueryContext(PaymentMethod method, PaymentSession session, Order order) {
}
