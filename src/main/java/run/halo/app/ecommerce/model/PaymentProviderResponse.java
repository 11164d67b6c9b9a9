/*
 * Describes a usable payment provider by copying the provider enum and the display name from its
 * provider bean.
 */
package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

/**
 * A payment provider that this shop can use.
 */
public record PaymentProviderResponse(PaymentProvider provider, String displayName) {

    public static PaymentProviderResponse from(PaymentMethodProvider provider) {
        return new PaymentProviderResponse(provider.getProvider(), provider.getDisplayName());
    }
}
