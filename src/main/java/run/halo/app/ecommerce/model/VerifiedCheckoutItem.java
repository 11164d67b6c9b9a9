/*
 * Mutable Lombok bean that holds one checked item's variant, unit prices, quantity, optional cart
 * row and chosen shipping rate.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * A checkout item whose variant, price and stock were checked.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VerifiedCheckoutItem {

    private Long productVariantId;

    private @Nullable Long cartItemId;

    private BigDecimal price;

    private @Nullable BigDecimal originalPrice;

    private Integer quantity;

    private @Nullable Long selectedShippingRateId;
}
