/*
 * Serves the signed-in customer's order endpoints under the user-center API group: listing and
 * reading orders, listing fulfillments, successful payment sessions and payment methods, starting
 * a payment and confirming receipt. Every handler first resolves the authenticated username to a
 * customer id through currentCustomerId, then calls a service with that id and the order code from
 * the path, so each lookup is scoped to the caller. The request body and the query object are
 * checked with the injected Validator before any service call. Each route also carries its OpenAPI
 * description, built next to the route in endpoint().
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.OrderService.OrderUcQuery;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@RequiredArgsConstructor
class OrderUcRouter implements CustomEndpoint {
    /**
     * Shared tag that groups all seven operations under one heading in the generated API docs.
     */
    private static final String TAG = "EcommerceOrderUc";

    private final OrderService orderService;
    private final PaymentService paymentService;
    private final FulfillmentService fulfillmentService;
    private final PaymentMethodService paymentMethodService;
    private final PaymentSessionService paymentSessionService;
    private final CustomerService customerService;

    /**
     * Used by initiatePayment and getMyOrders; any constraint violation becomes a
     * RequestBodyValidationException before a service is reached.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // Places these routes in the same uc.api.ecommerce.halo.run/v1alpha1 group as
        // PaymentSessionUcRouter, so both routers share one path prefix.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A class literal cannot carry a generic argument, so this named subclass gives springdoc
        // a concrete Class whose content type is OrderResponse for the paged response schema. It
        // is only used for documentation; the handler itself returns a Page<OrderResponse>.
        class OrderPage extends PageImpl<OrderResponse> {
            public OrderPage(List<OrderResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        // Each route pairs a path and handler with a builder lambda that only shapes the API docs;
        // the lambdas add no runtime checks.
        return SpringdocRouteBuilder.route()
            .GET(
                "/orders",
                this::getMyOrders,
                builder -> {
                    builder.operationId("getMyOrders")
                        .tag(TAG)
                        .description("Fetch paginated orders for the authenticated user.")
                        .response(responseBuilder().implementation(OrderPage.class));
                    // Adds the paging and sort parameters that PageableUtils reads, then the
                    // filter parameters of OrderUcQuery, so the docs match what getMyOrders binds.
                    PageableUtils.buildParameters(builder);
                    OrderUcQuery.buildParameters(builder);
                }
            )
            .GET(
                "/orders/{orderCode}",
                this::getOrderByCode,
                builder -> builder.operationId("getEcommerceOrderByCode")
                    .description("Fetch order details by order code for the authenticated user.")
                    .tag(TAG)
                    .parameter(parameterBuilder().name("orderCode")
                        .in(ParameterIn.PATH)
                        .description("The unique code of the order.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder().implementation(OrderResponse.class))
            )
            .GET("/orders/{orderCode}/fulfillments", this::getOrderFulfillments,
                builder -> builder.operationId("getMyOrderFulfillments")
                    .description("Fetch fulfillments for a specific order.")
                    .tag(TAG)
                    .parameter(parameterBuilder().name("orderCode")
                        .in(ParameterIn.PATH)
                        .description("The unique code of the order.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder().implementationArray(FulfillmentUcResponse.class))
            )
            .GET("/orders/{orderCode}/payment-sessions", this::getOrderPaymentSessions,
                builder -> builder.operationId("getMyOrderPaymentSessions")
                    .tag(TAG)
                    .description("Get payment sessions for a specific order. "
                        + "Only successful sessions are returned.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementationArray(PaymentSessionUcResponse.class)
                    )
            )
            .GET("/orders/{orderCode}/payment-methods", this::getAvailablePaymentMethods,
                builder -> builder.operationId("getAvailablePaymentMethods")
                    .tag(TAG)
                    .description("Get available payment methods for a specific order.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .implementationArray(PaymentMethodPublicResponse.class))
            )
            .POST("/orders/{orderCode}/initiate-payment", this::initiatePayment,
                builder -> builder.operationId("initiateOrderPayment")
                    .tag(TAG)
                    .description("Initiate payment for a specific order.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class)
                    )
                    .requestBody(requestBodyBuilder()
                        .implementation(PaymentInitiateRequest.class)
                    )
                    .response(responseBuilder()
                        .implementation(PaymentInitiateResponse.class))
            )
                // mark-as-received
            .POST("/orders/{orderCode}/mark-as-received", this::markOrderAsReceived,
                builder -> builder.operationId("markMyOrderAsReceived")
                    .tag(TAG)
                    .description("Mark a specific order as received by the customer.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.NO_CONTENT.value())))
            )
            .build();
    }

    /**
     * Completes with 204 once the service call finishes, since then() drops its value. If the
     * customer lookup completes empty, the service is never called and the 204 is still sent. An
     * error from either step propagates instead of the 204.
     */
    private Mono<ServerResponse> markOrderAsReceived(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.markOrderAsReceived(customerId, orderCode))
            .then(ServerResponse.noContent().build());
    }

    /**
     * Streams the sessions that the service returns for this order and customer as the response
     * body. The service is subscribed only when the body is written, so a failed customer lookup
     * surfaces as an error at that point.
     */
    private Mono<ServerResponse> getOrderPaymentSessions(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        var paymentSessions = currentCustomerId()
            .flatMapMany(customerId -> paymentSessionService.listByOrderCode(orderCode, customerId));
        return ServerResponse.ok()
            .body(paymentSessions, PaymentSessionUcResponse.class);
    }


    /**
     * Same pattern as getOrderPaymentSessions: the customer id and the order code together select
     * the fulfillments, and the Flux is written as the body.
     */
    private Mono<ServerResponse> getOrderFulfillments(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        var fulfillments = currentCustomerId()
            .flatMapMany(customerId -> fulfillmentService.listByOrderCode(orderCode, customerId));
        return ServerResponse.ok()
            .body(fulfillments, FulfillmentUcResponse.class);
    }

    /**
     * Passes the exchange as well as the customer id and order code, so the service can use
     * details of the current request when it decides which methods to list.
     */
    private Mono<ServerResponse> getAvailablePaymentMethods(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        var availablePaymentMethods = currentCustomerId()
            .flatMapMany(customerId -> paymentMethodService.listAvailable(customerId,
                orderCode, serverRequest.exchange()));
        return ServerResponse.ok()
            .body(availablePaymentMethods, PaymentMethodPublicResponse.class);
    }

    /**
     * Order of steps: the body is decoded, then validated, then the order is looked up for this
     * customer, and only then is the payment started. The fetched order acts only as a check that
     * the code belongs to the caller. paymentService receives the raw orderCode, not the order
     * value. If the lookup errors or completes empty, initiatePayment is not called.
     */
    private Mono<ServerResponse> initiatePayment(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        return serverRequest.bodyToMono(PaymentInitiateRequest.class)
            .flatMap(body -> {
                // validateObject returns an Errors holder, not an exception, so failures must be
                // turned into an error signal by hand here.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(request -> currentCustomerId()
                .flatMap(customerId -> orderService.getOrderByCode(customerId, orderCode))
                .flatMap(order ->
                    paymentService.initiatePayment(orderCode, request, serverRequest.exchange())
                )
            ).flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * The pageable is resolved eagerly, before the body is subscribed, with
     * Sort.by("id").descending() handed to PageableUtils. As an example, with ids 5, 9 and 12, a
     * sort by id descending yields 12, 9, 5, so the highest ids come first.
     */
    private Mono<ServerResponse> getMyOrders(ServerRequest serverRequest) {
        var pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
            Sort.by("id").descending()
        );
        // bind fills OrderUcQuery from the request's query parameters. Validation failures are
        // reported with RequestBodyValidationException even though no body is involved.
        var getOrderPage = serverRequest.bind(OrderUcQuery.class)
            .flatMap(query -> {
                var errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> currentCustomerId().flatMap(customerId -> orderService.pageOrdersByCustomerId(
                customerId,
                query,
                pageable
            )));
        // The anonymous ParameterizedTypeReference keeps the Page<OrderResponse> generic type at
        // runtime, so the encoder writes the page with OrderResponse elements.
        return ServerResponse.ok()
            .body(getOrderPage, new ParameterizedTypeReference<Page<OrderResponse>>() {
            });
    }

    /**
     * Sets an explicit JSON content type on the single order. An error from the customer lookup or
     * the order lookup skips the response body.
     */
    private Mono<ServerResponse> getOrderByCode(ServerRequest request) {
        var orderCode = request.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.getOrderByCode(customerId, orderCode))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response)
            );
    }

    /**
     * Maps the authenticated username to a Customer through customerService.ensureCustomerByUserId
     * and keeps only its id. If no username is present, the Mono completes empty and the calling
     * handler's service step is skipped.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }

}
