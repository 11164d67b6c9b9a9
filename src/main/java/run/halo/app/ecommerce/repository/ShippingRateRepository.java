package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.ShippingRate;

/**
 * Repository for shipping rates.
 */
@Repository
public interface ShippingRateRepository extends R2dbcRepository<ShippingRate, Long> {
}
