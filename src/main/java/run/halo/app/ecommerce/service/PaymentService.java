package run.halo.app.ecommerce.service;

import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;

/**
 * Payment service for handling payment operations.
 */
public interface PaymentService {

    /**
     * Initiate payment for an order.
     *
     * @param orderCode order code
     * @param request initiate payment request
     * @param exchange server web exchange
     * @return payment initiate response
     */
    Mono<PaymentInitiateResponse> initiatePayment(String orderCode,
        PaymentInitiateRequest request, ServerWebExchange exchange);

    /**
     * Handle payment callback from payment provider.
     *
     * @param sessionCode payment session code
     * @param exchange server web exchange
     * @return callback response
     */
    Mono<ServerResponse> handlePaymentCallback(String sessionCode, ServerWebExchange exchange);

    /**
     * Sync payment session status from external provider.
     *
     * @param sessionCode payment session code
     * @return sync result
     */
    Mono<Void> syncPaymentStatus(String sessionCode);

}
