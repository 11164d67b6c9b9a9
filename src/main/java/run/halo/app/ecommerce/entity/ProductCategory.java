/*
 * Maps one product_categories row, with a name and slug, linked into a tree by parentId.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A product category; categories form a tree through parentId.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_categories")
public class ProductCategory {

    @Id
    private Long id;

    /**
     * Nullable, so a category without a parent sits at the top of the tree.
     */
    private @Nullable Long parentId;

    private String name;

    private String slug;
}
