/*
 * Exposes three user-center endpoints keyed by a payment session code: session details, the
 * session status alone (for polling) and a forced status sync. The detail and status routes both
 * read through paymentSessionService.getPaymentSessionByCode, and the status route reduces that
 * response to its status field. The sync route delegates to paymentService and answers 204 with no
 * body. Only the session code from the path is passed to the services.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
class PaymentSessionUcRouter implements CustomEndpoint {

    /**
     * Groups these three operations under their own heading in the API docs, separate from the
     * order routes.
     */
    private static final String TAG = "EcommercePaymentUc";

    private final PaymentSessionService paymentSessionService;
    private final PaymentService paymentService;
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // Uses the same group and version string as OrderUcRouter, so these routes share its URL
        // prefix.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The builders here spell out the 200 or 204 response codes, plus a JSON content schema
        // for the two GET routes. Those schemas match what the handlers actually write: the full
        // session object or just its status value.
        return SpringdocRouteBuilder.route()
            .GET("/payment-sessions/{sessionCode}", this::getPaymentSession,
                builder -> builder.operationId("getPaymentSession")
                    .description("查询支付会话详情")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .required(true)
                        .description("支付会话唯一标识")
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode("200")
                        .description("查询成功")
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(PaymentSessionUcResponse.class)))
                    )
            )
            .GET("/payment-sessions/{sessionCode}/status",
                this::getPaymentSessionStatus,
                builder -> builder.operationId("getPaymentSessionStatus")
                    .description("查询支付会话状态（用于前端轮询）")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .name("sessionCode")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .description("支付会话唯一标识")
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode("200")
                        .description("查询成功")
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(PaymentSessionStatus.class))
                        )
                    )
            )
            .POST("/payment-sessions/{sessionCode}/sync",
                this::syncPaymentStatus,
                builder -> builder.operationId("syncPaymentStatus")
                    .tag(TAG)
                    .description("主动同步支付状态（用于补单）")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .description("支付会话码")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode("204")
                        .description("同步成功")
                    )
            )
            .build();
    }

    /**
     * Writes the whole PaymentSessionUcResponse as JSON. If the service completes empty, flatMap
     * never runs and no response is built here.
     */
    private Mono<ServerResponse> getPaymentSession(ServerRequest request) {
        var sessionCode = request.pathVariable("sessionCode");
        return paymentSessionService.getPaymentSessionByCode(sessionCode)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * Reuses the full session lookup, then keeps only getStatus, so the body is the bare
     * PaymentSessionStatus value rather than an object. A client polling this route re-runs the
     * same service call on every request.
     */
    private Mono<ServerResponse> getPaymentSessionStatus(ServerRequest request) {
        var sessionCode = request.pathVariable("sessionCode");
        return paymentSessionService.getPaymentSessionByCode(sessionCode)
            .map(PaymentSessionUcResponse::getStatus)
            .flatMap(status -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(status));
    }

    /**
     * Waits for the sync to complete, discards any value through then(), and replies 204. An error
     * from the sync propagates instead of the 204.
     */
    private Mono<ServerResponse> syncPaymentStatus(ServerRequest request) {
        var sessionCode = request.pathVariable("sessionCode");
        return paymentService.syncPaymentStatus(sessionCode)
            .then(ServerResponse.noContent().build());
    }
}
