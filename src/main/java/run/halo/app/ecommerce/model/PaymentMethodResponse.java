/*
 * Builds the admin view of a payment method, including its settings map and, when a provider bean
 * is given, that provider's display name.
 */
package run.halo.app.ecommerce.model;

import java.util.Map;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

/**
 * A payment method with its settings, for the shop's admin side.
 */
public record PaymentMethodResponse(
    Long id,
    PaymentProvider provider,
    String scene,
    String name,
    Map<String, String> config,
    Boolean enabled,
    @Nullable String providerDisplayName
) {
    /**
     * Shortcut for callers without a provider bean; the display name then comes out null.
     */
    public static PaymentMethodResponse from(PaymentMethod method) {
        return from(method, null);
    }

    public static PaymentMethodResponse from(PaymentMethod method,
        @Nullable PaymentMethodProvider provider) {
        // Only the display name depends on the provider; every other field comes from the stored
        // method.
        return new PaymentMethodResponse(method.getId(), method.getProvider(), method.getScene(),
            method.getName(), method.getConfig().settings(), method.getIsEnabled(),
            provider == null ? null : provider.getDisplayName());
    }
}
