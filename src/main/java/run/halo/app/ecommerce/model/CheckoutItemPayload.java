package run.halo.app.ecommerce.model;

import org.jspecify.annotations.Nullable;

/**
 * An item of a checkout form: a variant and quantity to buy now, or a cart row.
 */
public record CheckoutItemPayload(
    @Nullable Long productVariantId,
    @Nullable Integer quantity,
    @Nullable Long cartItemId,
    @Nullable Long selectedShippingRateId
) {
}
