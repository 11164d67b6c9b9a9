package run.halo.app.ecommerce.payment;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.validation.Errors;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;

/**
 * The port to an online payment gateway. Each bean serves one {@link PaymentProvider}.
 */
public interface PaymentMethodProvider {

    /**
     * Matched against the provider stored on a payment method to pick the bean that serves it. The
     * callback and reconcile calls return no session, so callers read the changes off the
     * context's session.
     */
    PaymentProvider getProvider();

    /**
     * Copied into the public, admin and provider responses as the name people see.
     */
    String getDisplayName();

    /**
     * Checks the settings of a payment method of this provider.
     *
     * @param config the payment method's config
     * @return the errors found, empty when the settings can be used
     */
    Errors validateSettings(PaymentMethodConfig config);

    /**
     * Whether the client of the request can pay with this provider.
     */
    boolean platformSupported(ServerWebExchange exchange);

    /**
     * Starts a payment at the gateway.
     *
     * @return what the client must do to pay, such as a redirect or a QR code
     */
    Mono<JsonNode> initiatePayment(PaymentInitiateContext context, ServerWebExchange exchange);

    /**
     * Reads the gateway's notification and updates the context's session in place: its status,
     * trade number and paid time.
     *
     * @return the response the gateway expects
     */
    Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange);

    /**
     * Asks the gateway for the payment's state and updates the context's session in place.
     */
    Mono<Void> reconcilePayment(PaymentQueryContext context);
}
