package run.halo.app.ecommerce.payment;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.app.ecommerce.entity.PaymentMethod;

/**
 * Published after a payment method was saved with new settings.
 */
@Getter
public class PaymentConfigChangedEvent extends ApplicationEvent {

    private final PaymentMethod paymentMethod;

    /**
     * The source is the publisher, as Spring's ApplicationEvent requires. The payment method is
     * the one that was saved.
     */
    public PaymentConfigChangedEvent(Object source, PaymentMethod paymentMethod) {
        super(source);
        this.paymentMethod = paymentMethod;
    }
}
