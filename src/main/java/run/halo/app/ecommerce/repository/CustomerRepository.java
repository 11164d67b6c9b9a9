/*
 * Reactive R2DBC repository for customers, looked up by the signed-in user's id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

/**
 * Repository for customers.
 */
@Repository
public interface CustomerRepository extends R2dbcRepository<Customer, Long> {

    /**
     * Completes empty when the user has no customer yet.
     */
    Mono<Customer> findByUserId(String userId);
}
