/*
 * Maps one cart_items row, which links a customer to a product variant and a quantity. Lombok
 * generates the accessors, a builder and both constructors.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A row of a customer's cart.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("cart_items")
public class CartItem {

    /**
     * Left null for a new row, so that Spring Data inserts it rather than updating one.
     */
    @Id
    private Long id;

    private Long customerId;

    private Long productVariantId;

    private Integer quantity;

    @CreatedDate
    private Instant createdAt;
}
