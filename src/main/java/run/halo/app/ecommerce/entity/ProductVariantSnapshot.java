package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

/**
 * A product variant as it was when it was ordered, stored as JSON.
 */
public record ProductVariantSnapshot(
    Long productVariantId,
    String title,
    @Nullable SpecValues specValues,
    BigDecimal price,
    @Nullable BigDecimal originalPrice
) {
    /**
     * Shares the variant's SpecValues instance rather than deep-copying it. price and
     * originalPrice are both BigDecimal, so keep their order.
     */
    public static ProductVariantSnapshot from(ProductVariant variant) {
        return new ProductVariantSnapshot(variant.getId(), variant.getTitle(),
            variant.getSpecValues(), variant.getPrice(), variant.getOriginalPrice());
    }
}
