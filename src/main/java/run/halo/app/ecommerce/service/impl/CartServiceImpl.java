/*
 * Serves customers' carts by pairing each cart row with its product variant. Listing reads the
 * customer's rows and looks up their variants one by one. Adding checks that the variant is
 * published, then either raises the quantity on the customer's existing row for that variant or
 * builds a new row, and saves it.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CartService;

/**
 * Default implementation of {@link CartService}.
 */
@Service
@RequiredArgsConstructor
class CartServiceImpl implements CartService {

    private final CartItemRepository cartItemRepository;

    private final ProductVariantRepository productVariantRepository;

    @Override
    public Flux<CartItemResponse> listCartItems(Long customerId) {
        // concatMap keeps rows in repository order and loads one variant at a time; a row whose
        // variant no longer exists yields no response and drops out of the list.
        return cartItemRepository.findAllByCustomerId(customerId)
            .concatMap(item -> productVariantRepository.findById(item.getProductVariantId())
                .map(variant -> CartItemResponse.from(item, variant)));
    }

    @Override
    public Mono<CartItemResponse> createCartItem(Long customerId, CartItemCreateRequest request) {
        // A missing variant and an unpublished one both produce the same 400 input error, so the
        // caller cannot tell the two apart.
        return productVariantRepository.findById(request.productVariantId())
            .filter(variant -> ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "The product variant with id " + request.productVariantId()
                    + " does not exist or is not available.")))
            .flatMap(variant -> cartItemRepository.findByCustomerIdAndProductVariantId(
                    customerId, variant.getId())
                .map(item -> {
                    // Example: a row holding 2 and a request for 3 is saved with 5, because the
                    // quantity is added rather than replaced.
                    item.setQuantity(item.getQuantity() + request.quantity());
                    return item;
                })
                .defaultIfEmpty(CartItem.builder()
                    .customerId(customerId)
                    .productVariantId(variant.getId())
                    .quantity(request.quantity())
                    .build())
                .flatMap(cartItemRepository::save)
                .map(item -> CartItemResponse.from(item, variant)));
    }

}
