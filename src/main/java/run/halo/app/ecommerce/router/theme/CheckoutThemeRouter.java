/*
 * Drives checkout in three steps tied together by one CheckoutContext kept in the WebSession.
 * Prepare validates the form, resolves the sales channel and an optional customer, creates the
 * context, stores it under the session key and redirects to its page. The page render and submit
 * both reload that context and send the browser to the cart when it is missing or its id differs
 * from the path. Submit also needs a passing cached license check, re-prices the context, secures
 * a shipping address owned by the customer, creates the order, cleans up the context and redirects
 * to the order's payments page.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;
import static org.springframework.web.reactive.function.server.ServerResponse.status;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuples;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutSubmitRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.util.BindUtils;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.license.CheckLicense;

@Component
@AllArgsConstructor
@Slf4j
class CheckoutThemeRouter {
    private final CheckoutService checkoutService;
    private final OrderService orderService;
    private final Validator validator;
    private final CustomerService customerService;
    private final UserAddressRepository userAddressRepository;
    private final SalesChannelResolver salesChannelResolver;
    private final PaymentMethodService paymentMethodService;
    private final UserAddressService userAddressService;
    /**
     * The license answer is cached by outcome: true is reused for one minute, false and errors are
     * not cached so the next request asks again, and an empty answer is kept for a minute. The
     * submit route filters on it, so false or empty becomes a ServerWebInputException before
     * submitCheckout's chain is subscribed.
     */
    private final Mono<Boolean> checkLicense =
        CheckLicense.hasLicensedMono("product-halo-commercial").cache(
            licensed -> licensed ? Duration.ofMinutes(1) : Duration.ZERO,
            t -> Duration.ZERO,
            () -> Duration.ofMinutes(1)
        );

    @Bean
    RouterFunction<ServerResponse> checkoutThemeRouters() {
        // Only submit is gated by the license; rendering and preparing checkout stay available.
        // The fixed success path is registered before {contextId}, which would match it too.
        return route().GET("/shop/checkout/success",
                request -> ServerResponse.ok().render("shop/checkout-success"),
                builder -> builder.operationId("RenderCheckoutSuccessPage")
                    .tag("ShopTemplate")
                    .response(responseBuilder().implementation(Void.class))
            )
            .GET("/shop/checkout/{contextId}", this::renderCheckoutPage,
                builder -> builder.operationId("RenderCheckoutPage")
                    .tag("ShopTemplate")
                    .description("Render the checkout page.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("contextId")
                        .description("The checkout context id.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementation(CheckoutRenderModel.class)
                    )
            )
            .POST("/shop/checkout/prepare", this::prepareCheckout,
                builder -> builder.operationId("PrepareCheckout")
                    .tag("Shop")
                    .description("Prepare the checkout data.")
                    .requestBody(requestBodyBuilder()
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                            .schema(schemaBuilder()
                                .implementation(PrepareCheckoutRequest.class)
                            )
                        )
                    )
            )
            .POST("/shop/checkout/{contextId}/submit",
                (request) -> this.checkLicense
                    .filter(Boolean::booleanValue)
                    .switchIfEmpty(Mono.error(
                        () -> new ServerWebInputException(
                            "Halo 商业版授权未激活，无法使用此功能。请尝试联系管理员。")))
                    .then(submitCheckout(request)),
                builder -> builder.operationId("SubmitCheckout")
                    .tag("Shop")
                    .description("Submit the checkout and create an order.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("contextId")
                        .description("The checkout context id.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .requestBody(requestBodyBuilder()
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                            .schema(schemaBuilder()
                                .implementation(CheckoutSubmitRequest.class)
                            )
                        )
                    )
            )
            .build();
    }

    /**
     * Works on the same context object that prepareCheckout put in the session; the form's address
     * id and notes are written onto it in place before pricing, so the context is changed even if
     * a later step fails.
     */
    private Mono<ServerResponse> submitCheckout(ServerRequest request) {
        // Read when the handler runs and compared with the stored context id once the session is
        // loaded.
        var contextId = request.pathVariable("contextId");
        return request.bind(CheckoutSubmitRequest.class)
            .flatMap(form -> {
                // Validation errors end the chain before the session is read or any data is
                // written.
                var errors = validator.validateObject(form);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(form);
            })
            .flatMap(form -> request.session()
                .flatMap(session -> {
                    CheckoutContext checkoutContext = session.getAttribute(
                        CheckoutService.CHECKOUT_CONTEXT_SESSION_KEY);
                    // A missing context, such as when nothing was prepared in this session, or an
                    // id from an older checkout sends the browser back to the cart instead of
                    // failing.
                    if (checkoutContext == null
                        || !Objects.equals(contextId, checkoutContext.getId())) {
                        return status(HttpStatus.FOUND).location(URI.create("/shop/cart")).build();
                    }

                    // selectedAddressId may still be null here; it is replaced below with the id
                    // of the address actually used.
                    checkoutContext.setSelectedAddressId(form.selectedAddressId());
                    checkoutContext.setCustomerNotes(form.customerNotes());
                    // Steps run in a fixed order: the price check comes first, so a stale price
                    // aborts before any address is created; then customer and address, then order
                    // creation, then context cleanup, and only then the redirect.
                    return checkIfPriceChanged(checkoutContext)
                        .then(resolveCustomer()
                            .flatMap(customer -> ensureShippingAddress(customer.getId(), form)
                                .map(addressId -> Tuples.of(customer.getId(), addressId))
                                .doOnNext(tuple -> {
                                    // For a newly created address this is its fresh id, so the
                                    // order receives a real address id rather than the form's
                                    // null.
                                    checkoutContext.setSelectedAddressId(tuple.getT2());
                                })
                                .thenReturn(Tuples.of(customer.getId(), checkoutContext))
                            )
                        )
                        .flatMap(tuple -> orderService.createOrder(tuple.getT1(), tuple.getT2()))
                        .doOnNext(orderCreateResponse -> {
                            if (log.isDebugEnabled()) {
                                log.debug("Created order: {}", orderCreateResponse);
                            }
                        })
                        .flatMap(orderCreateResponse ->
                            checkoutService.cleanUpContext(request.exchange(), checkoutContext)
                                .thenReturn(orderCreateResponse)
                        )
                        .flatMap(orderCreateResponse -> {
                            // The order code is filled into the path template and URI-encoded by
                            // the builder, for example code A 1 gives /shop/order/A%201/payments.
                            var location = UriComponentsBuilder
                                .fromPath("/shop/order/{orderCode}/payments")
                                .build(orderCreateResponse.order().orderCode());
                            return status(HttpStatus.FOUND).location(location).build();
                        })
                        ;
                }));
    }

    /**
     * Recalculates the context and requires the result to equal, by equals, the calculateResult
     * saved in it; a different result or an empty calculation fails with ServerWebInputException,
     * so the shopper has to review the new totals before submitting again.
     */
    private Mono<Void> checkIfPriceChanged(CheckoutContext checkoutContext) {
        return this.checkoutService.calculate(checkoutContext)
            .filter(calculateResult -> Objects.equals(calculateResult, checkoutContext.getCalculateResult()))
            .switchIfEmpty(
                Mono.error(new ServerWebInputException(
                    "The price has changed, please review your order before submitting."))
            )
            .then();
    }

    /**
     * With a selectedAddressId, the address must exist and belong to this customer; a missing
     * address and another customer's address both give the same not found error. Without one, a
     * new address is created for the customer from the form's userAddress and its id is returned.
     */
    private Mono<Long> ensureShippingAddress(Long customerId,
        CheckoutSubmitRequest submitRequest) {
        if (submitRequest.selectedAddressId() != null) {
            return userAddressRepository.findById(submitRequest.selectedAddressId())
                .filter(address -> customerId.equals(address.getCustomerId()))
                .switchIfEmpty(
                    Mono.error(new ServerWebInputException("Shipping address not found")))
                .map(UserAddress::getId);
        }
        var addressRequest = submitRequest.userAddress();
        return userAddressService.create(addressRequest, customerId)
            .map(UserAddress::getId);
    }

    /**
     * Submit needs a signed-in user: when the request is not authenticated, or no customer results
     * for the username, switchIfEmpty turns the empty result into a ServerWebInputException.
     */
    private Mono<Customer> resolveCustomer() {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Customer must be authenticated to submit checkout.")));
    }

    /**
     * Checks the session context against the path id just as submit does; payment methods are the
     * public ones of the context's sales channel, collected into a list for the /shop/checkout
     * template.
     */
    private Mono<ServerResponse> renderCheckoutPage(ServerRequest request) {
        var contextId = request.pathVariable("contextId");
        return request.session()
            .flatMap(session -> {
                CheckoutContext checkoutContext =
                    session.getAttribute(CheckoutService.CHECKOUT_CONTEXT_SESSION_KEY);
                if (checkoutContext == null
                    || !Objects.equals(contextId, checkoutContext.getId())) {
                    return status(HttpStatus.FOUND).location(URI.create("/shop/cart")).build();
                }

                return paymentMethodService.listBySalesChannelPublic(
                        checkoutContext.getSalesChannelId(), request.exchange())
                    .collectList()
                    .flatMap(paymentMethods -> {
                        return ServerResponse.ok()
                            .render("/shop/checkout", Map.of(
                                "context", checkoutContext,
                                "paymentMethods", paymentMethods
                            ));
                    });
            });
    }

    /**
     * Both the injected validator and the form's own validator run during binding, so a failing
     * form never resolves a channel or creates a context.
     */
    private Mono<ServerResponse> prepareCheckout(ServerRequest request) {
        return BindUtils.bindAndValidate(PrepareCheckoutRequest.class, binder -> {
                    binder.addValidators(validator,
                        PrepareCheckoutRequest.PrepareCheckoutFormValidator.INSTANCE);
                }, request.exchange()
            )
            .flatMap(prepareRequest -> salesChannelResolver.resolve(request.exchange())
                .switchIfEmpty(Mono.error(
                    () -> new ServerWebInputException(
                        "Cannot resolve sales channel from the request."
                            + " Please ensure that the request contains valid sales channel"
                            + " information.")
                ))
                // resolve customer
                .flatMap(salesChannel -> resolveAuthenticatedCustomerId()
                    .flatMap(customerIdOptional ->
                        checkoutService.createContext(customerIdOptional.orElse(null),
                            prepareRequest)
                    )
                    .doOnNext(context -> context.setSalesChannelId(salesChannel.getId()))
                )
            )
            // Save the checkout context to WebSession
            .flatMap(checkoutContext -> request.session()
                .doOnNext(session -> {
                    // The fixed key replaces any earlier context, so a session holds one checkout
                    // at a time and the URL of an older checkout redirects to the cart.
                    session.getAttributes().put(CheckoutService.CHECKOUT_CONTEXT_SESSION_KEY,
                        checkoutContext);
                })
                .thenReturn(checkoutContext)
            )
            .flatMap(checkoutContext -> status(HttpStatus.FOUND)
                .location(URI.create("/shop/checkout/" + checkoutContext.getId()))
                .build());
    }

    /**
     * Guests are allowed here: an unauthenticated request, or one with no resulting customer,
     * yields Optional.empty rather than an empty Mono, so the chain keeps running and
     * createContext receives a null customer id.
     */
    private Mono<Optional<Long>> resolveAuthenticatedCustomerId() {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId)
                .map(Customer::getId)
                .map(Optional::of)
            )
            .defaultIfEmpty(Optional.empty());
    }

    /**
     * Only describes for the API docs the model the checkout template gets; the handler passes a
     * Map with the same two keys.
     */
    record CheckoutRenderModel(CheckoutContext context, List<PaymentMethodResponse> paymentMethods) {
    }
}
