package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A line of an order, with the variant as it was when the order was placed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("order_items")
public class OrderItem {

    @Id
    private Long id;

    private Long orderId;

    private Long productVariantId;

    private String itemTitle;

    private Integer quantity;

    private BigDecimal price;

    /**
     * A copy of the variant at order time, kept beside itemTitle and price, so later variant edits
     * leave the order unchanged.
     */
    private ProductVariantSnapshot productVariantSnapshot;
}
