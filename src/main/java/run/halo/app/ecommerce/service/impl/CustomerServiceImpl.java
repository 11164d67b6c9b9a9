/*
 * Gets the customer record for a user id, or creates it when none exists yet.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.service.CustomerService;

/**
 * Default implementation of {@link CustomerService}.
 */
@Service
@RequiredArgsConstructor
class CustomerServiceImpl implements CustomerService {

    private final CustomerRepository customerRepository;

    @Override
    public Mono<Customer> ensureCustomerByUserId(String userId) {
        // Mono.defer builds the new customer and its save only when the lookup comes back empty,
        // instead of on every call.
        return customerRepository.findByUserId(userId)
            .switchIfEmpty(Mono.defer(() -> customerRepository.save(
                Customer.builder().userId(userId).build())));
    }
}
