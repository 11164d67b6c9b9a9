package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;

/**
 * Service for customers' carts.
 */
public interface CartService {

    /**
     * Lists the rows of a customer's cart.
     *
     * @param customerId customer id
     * @return the cart rows with their variants
     */
    Flux<CartItemResponse> listCartItems(Long customerId);

    /**
     * Adds a published variant to a customer's cart; the same variant again adds to its row.
     *
     * @param customerId customer id
     * @param request the variant and quantity
     * @return the cart row
     */
    Mono<CartItemResponse> createCartItem(Long customerId, CartItemCreateRequest request);
}
