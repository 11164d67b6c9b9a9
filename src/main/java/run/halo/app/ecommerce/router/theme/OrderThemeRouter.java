/*
 * Renders the payments page for an order, the page that checkout submit redirects to. The single
 * GET route copies the order code from the path into the /shop/payments template model; no order
 * is loaded or checked here, so any value in that path segment renders the page.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

@Component
class OrderThemeRouter {

    @Bean
    RouterFunction<ServerResponse> orderThemeRoutes() {
        return route()
            .GET("/shop/order/{orderCode}/payments", this::renderOrderPaymentsPage,
                builder -> builder.operationId("renderOrderPaymentsPage")
                    .tag("ShopTheme")
                    .description("Render the order payments page.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("orderCode")
                        .description("The code of the order.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementation(OrderPaymentRenderModel.class)
                    )
            )
            .build();
    }

    /**
     * Path variables arrive decoded, so a code sent as A%201 reaches the template as A 1.
     */
    private Mono<ServerResponse> renderOrderPaymentsPage(ServerRequest request) {
        return ServerResponse.ok()
            .render("/shop/payments", Map.of(
                "orderCode", request.pathVariable("orderCode")
            ));
    }

    /**
     * Used only as the documented response schema; the handler builds a Map with the same
     * orderCode key instead.
     */
    record OrderPaymentRenderModel(String orderCode) {
    }

}
