package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;

/**
 * Payment session service.
 */
public interface PaymentSessionService {

    /**
     * Get payment session by session code.
     *
     * @param sessionCode payment session code
     * @return payment session response
     */
    Mono<PaymentSessionUcResponse> getPaymentSessionByCode(String sessionCode);

    /**
     * List payment sessions by order ID (for console API).
     *
     * @param orderId order ID
     * @return payment session responses
     */
    Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId);

    /**
     * List payment sessions by order code with customer ID for ownership validation.
     *
     * @param orderCode order code
     * @param customerId customer ID
     * @return payment session responses
     */
    Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId);

    /**
     * Cancel a payment session.
     *
     * @param sessionCode payment session code
     * @return cancelled payment session
     */
    Mono<PaymentSession> cancelPaymentSession(String sessionCode);

    /**
     * Update payment session status.
     *
     * @param sessionCode payment session code
     * @param status new status
     * @return updated payment session
     */
    Mono<PaymentSession> updateSessionStatus(String sessionCode, PaymentSession.PaymentSessionStatus status);

    /**
     * Handle payment success for a payment session.
     *
     * @param gatewayTradeNo trade number of the payment gateway
     * @return updated payment session
     */
    Mono<PaymentSession> handlePaymentSuccess(String gatewayTradeNo);

    /**
     * Clean up expired payment sessions.
     *
     * @return number of cleaned sessions
     */
    Mono<Long> cleanExpiredSessions();

}
