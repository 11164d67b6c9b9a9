package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * Repository for product variants.
 */
@Repository
public interface ProductVariantRepository extends R2dbcRepository<ProductVariant, Long> {
}
