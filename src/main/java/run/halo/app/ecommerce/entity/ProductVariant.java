/*
 * Maps one product_variants row: a title, optional spec values stored as JSON, a price with an
 * optional original price, stock, and a draft or published status.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A sellable variant of a product, with its price and stock.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_variants")
public class ProductVariant {

    @Id
    private Long id;

    private String title;

    /**
     * Stored as JSON through the SpecValues converters.
     */
    private @Nullable SpecValues specValues;

    private BigDecimal price;

    private @Nullable BigDecimal originalPrice;

    /**
     * Nullable. ProductVariantSnapshot copies the price and originalPrice of a variant, but not
     * its stock.
     */
    private @Nullable Integer stock;

    private Boolean trackInventory;

    private ProductVariantStatus status;

    public enum ProductVariantStatus {
        DRAFT,
        PUBLISHED
    }
}
