/*
 * Registers one POST route under the api.ecommerce.halo.run/v1alpha1 group and documents it for
 * springdoc. The route reads the session code from the path and passes it, together with the
 * request's exchange, to the payment service, whose response is what the gateway receives.
 */
package run.halo.app.ecommerce.router.api;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.extension.GroupVersion;

/**
 * Receives the payment gateway's notifications at the notify URL that PaymentServiceImpl hands to
 * the gateway. The gateway calls it without signing in.
 */
@Component
@RequiredArgsConstructor
class PaymentCallbackRouter implements CustomEndpoint {

    private final PaymentService paymentService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The springdoc builder only documents the route; the path and the handler are what take
        // effect.
        return SpringdocRouteBuilder.route()
            .POST("/payment-sessions/{sessionCode}/callback", this::handleCallback,
                builder -> builder.operationId("handlePaymentCallback")
                    .tag("EcommercePayment")
                    .description("Receive the payment gateway's notification for a session.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .description("The payment session code.")
                        .required(true)
                        .implementation(String.class)
                    )
            )
            .build();
    }

    /**
     * Passes the whole exchange rather than a parsed body, which leaves reading the notification
     * to the payment service.
     */
    private Mono<ServerResponse> handleCallback(ServerRequest request) {
        // When the service completes empty, the gateway gets 404 Not Found instead of an empty
        // reply.
        return paymentService.handlePaymentCallback(request.pathVariable("sessionCode"),
                request.exchange())
            .switchIfEmpty(ServerResponse.notFound().build());
    }
}
