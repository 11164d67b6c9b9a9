/*
 * Reactive R2DBC access to customer addresses, scoped by customer id, with a bulk update that
 * clears a customer's default flag.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;

@Repository
public interface UserAddressRepository extends R2dbcRepository<UserAddress, Long> {

    /**
     * The most recently updated addresses come first.
     */
    Flux<UserAddress> findAllByCustomerIdOrderByUpdatedAtDesc(Long customerId);

    /**
     * Empty when the address belongs to another customer.
     */
    Mono<UserAddress> findByIdAndCustomerId(Long id, Long customerId);

    /**
     * Returns how many rows were cleared, which is 0 when the customer had no default.
     */
    @Modifying
    @Query("UPDATE user_addresses SET isDefault = FALSE WHERE customerId = :customerId AND isDefault = TRUE")
    Mono<Integer> resetDefault(Long customerId);
}
