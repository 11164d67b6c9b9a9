/*
 * Reactive R2DBC repository for payment sessions, with derived queries by session code, gateway
 * trade number, order, method, status and expiry time.
 */
package run.halo.app.ecommerce.repository;

import java.time.Instant;
import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;

/**
 * Repository for payment sessions.
 */
@Repository
public interface PaymentSessionRepository extends R2dbcRepository<PaymentSession, Long> {

    Mono<PaymentSession> findBySessionCode(String sessionCode);

    Mono<PaymentSession> findByGatewayTradeNo(String gatewayTradeNo);

    /**
     * Returns at most one session, even when several match the order, method and status.
     */
    Mono<PaymentSession> findFirstByOrderIdAndPaymentMethodIdAndStatus(Long orderId,
        Long paymentMethodId, PaymentSessionStatus status);

    Flux<PaymentSession> findAllByOrderId(Long orderId);

    Flux<PaymentSession> findAllByOrderIdAndStatusIn(Long orderId,
        Collection<PaymentSessionStatus> statuses);

    /**
     * Finds sessions in any of the given status values whose expiry time is strictly before the
     * given instant.
     */
    Flux<PaymentSession> findAllByStatusInAndExpireAtLessThan(Collection<String> statuses,
        Instant expireAt);
}
