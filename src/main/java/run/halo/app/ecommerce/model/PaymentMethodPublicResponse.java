/*
 * Turns a stored payment method and its provider bean into a shopper-facing record that leaves out
 * the method's config.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

/**
 * A payment method as shoppers see it, without its settings.
 */
public record PaymentMethodPublicResponse(
    Long id,
    String name,
    PaymentProvider provider,
    String scene,
    String providerDisplayName
) {
    /**
     * The display name comes from the provider bean, not the stored method, so the provider
     * argument must not be null.
     */
    public static PaymentMethodPublicResponse from(PaymentMethod method,
        PaymentMethodProvider provider) {
        return new PaymentMethodPublicResponse(method.getId(), method.getName(),
            method.getProvider(), method.getScene(), provider.getDisplayName());
    }
}
