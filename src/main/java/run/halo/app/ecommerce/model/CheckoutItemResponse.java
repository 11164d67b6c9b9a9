package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

/**
 * An item of a checkout context as the storefront shows it.
 */
public record CheckoutItemResponse(
    Long productVariantId,
    String title,
    BigDecimal price,
    Integer quantity
) {
}
