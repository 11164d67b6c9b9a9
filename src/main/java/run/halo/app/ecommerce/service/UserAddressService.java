package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;

/**
 * Service for user address operations.
 */
public interface UserAddressService {

    /**
     * Create a new address for the customer.
     *
     * @param request upsert address create request
     * @param customerId customer id
     * @return created user address
     */
    Mono<UserAddress> create(UserAddressUpsertRequest request, Long customerId);

    /**
     * Update an existing address for the customer.
     *
     * @param addressId address id
     * @param request upsert address update request
     * @param customerId customer id
     * @return updated user address
     */
    Mono<UserAddress> update(Long addressId, UserAddressUpsertRequest request, Long customerId);

}
