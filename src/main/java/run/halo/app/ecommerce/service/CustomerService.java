package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

/**
 * Service for the shop's customers.
 */
public interface CustomerService {

    /**
     * Gets the customer of a user, creating it on the user's first visit.
     *
     * @param userId the signed-in user's name
     * @return the customer
     */
    Mono<Customer> ensureCustomerByUserId(String userId);
}
