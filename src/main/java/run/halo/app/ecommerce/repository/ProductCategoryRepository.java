/*
 * Reactive R2DBC access to product categories: the inherited CRUD plus a lookup by slug and a
 * check for whether any category has a given parent.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;

@Repository
public interface ProductCategoryRepository extends R2dbcRepository<ProductCategory, Long> {

    /**
     * Yields true when at least one row names the id as its parent; a null id never matches in
     * SQL, so it yields false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM product_categories WHERE parent_id = :parentId)")
    Mono<Boolean> existsByParentId(Long parentId);

    Mono<ProductCategory> findBySlug(String slug);
}
