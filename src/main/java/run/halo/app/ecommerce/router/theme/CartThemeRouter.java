/*
 * Serves the shop cart page for the signed-in customer and accepts form posts that add an item to
 * that cart. Both handlers start from the current username, turn it into a customer through the
 * customer service, and pass the customer id to the cart service. The GET renders the shop/cart
 * template with that customer's items. The POST validates the bound form first, then redirects
 * back to the same path, so reloading the browser fetches the page again instead of resubmitting
 * the item.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;
import static org.springframework.web.reactive.function.server.RequestPredicates.contentType;
import static org.springframework.web.reactive.function.server.ServerResponse.status;

import java.net.URI;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.service.CartService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@AllArgsConstructor
class CartThemeRouter {

    private final CartService cartService;

    private final CustomerService customerService;

    private final Validator validator;

    @Bean
    RouterFunction<ServerResponse> cartThemeRouters() {
        var tag = "ShopTemplate";
        return route()
            .GET("/shop/cart", request -> {
                // The items stay a lazy Flux handed to the view as is, not collected here; when
                // there is no current username the chain is empty and the page gets no items.
                Flux<CartItemResponse> cartItems = SecurityUtils.currentUsername()
                    .flatMap(customerService::ensureCustomerByUserId)
                    .map(Customer::getId)
                    .flatMapMany(cartService::listCartItems);
                var model = Map.of("cartItems", cartItems);
                return ServerResponse.ok()
                    .render("shop/cart", model);
            }, builder -> builder.operationId("RenderCartPage")
                .tag(tag)
                .response(responseBuilder().implementation(CartRenderModel.class))
            )
            .POST("/shop/cart", contentType(MediaType.APPLICATION_FORM_URLENCODED),
                request -> {
                    // Binding and validation run before any customer lookup, so a form with errors
                    // fails with RequestBodyValidationException and no cart item is written.
                    Mono<CartItemResponse> createCartItem = request.bind(CartItemCreateRequest.class)
                        .flatMap(form -> {
                            var errors = validator.validateObject(form);
                            if (errors.hasErrors()) {
                                return Mono.error(new RequestBodyValidationException(errors));
                            }
                            return Mono.just(form);
                        })
                        .flatMap(form -> {
                            // The customer is resolved only after the form passed validation, and
                            // the new item is stored under that customer's id.
                            return SecurityUtils.currentUsername()
                                .flatMap(customerService::ensureCustomerByUserId)
                                .map(Customer::getId)
                                .flatMap(customerId -> cartService.createCartItem(customerId, form));
                        });

                    // then() waits only for completion and drops the created item, so the 302 to
                    // /shop/cart is sent even when the chain finished empty, for example with no
                    // current username; an error still propagates instead of redirecting.
                    return createCartItem
                        .then(status(HttpStatus.FOUND)
                            .location(URI.create("/shop/cart"))
                            .build()
                        );
                }, builder -> builder.operationId("AddCartItem")
                    .tag("Shop")
                    .description("Add an item to the shopping cart")
                    .requestBody(requestBodyBuilder()
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                            .schema(schemaBuilder().implementation(CartItemCreateRequest.class))
                        )
                    )
                    .response(responseBuilder().responseCode("302"))
            )
            .build();
    }

    /**
     * Never built at runtime; it only gives the API docs a schema for the data the cart template
     * receives, which the handler actually passes as a Map with the same key.
     */
    record CartRenderModel(List<CartItemResponse> cartItems) {
    }

}
