/*
 * Shapes a cart row for the storefront, pairing its id and quantity with the variant's title and
 * price.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * A cart row with its variant's title and price.
 */
public record CartItemResponse(
    Long id,
    Long productVariantId,
    String title,
    BigDecimal price,
    Integer quantity
) {
    /**
     * Takes the id, title and price from the variant, so the caller must pass the variant that the
     * cart row refers to.
     */
    public static CartItemResponse from(CartItem item, ProductVariant variant) {
        return new CartItemResponse(item.getId(), variant.getId(), variant.getTitle(),
            variant.getPrice(), item.getQuantity());
    }
}
