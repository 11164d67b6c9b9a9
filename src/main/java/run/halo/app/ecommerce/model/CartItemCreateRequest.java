package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

/**
 * The add-to-cart form.
 */
public record CartItemCreateRequest(
    @NotNull @Positive Long productVariantId,
    @NotNull @Positive Integer quantity
) {
}
