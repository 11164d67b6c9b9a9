/*
 * Serves payment session lookups and status changes outside the provider flow. Listing methods
 * batch-load the payment methods of the sessions and map each session into a console or
 * customer-facing response. Status operations load a session by code or gateway trade number,
 * change its status and timestamps in memory, then save it. Marking a payment successful also sets
 * the linked order to paid, and the expiry sweep turns overdue pending sessions into EXPIRED.
 * Timestamps come from Instant.now().
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Payment session service for manage payment sessions.
 *
 */
@Slf4j
@Service
@RequiredArgsConstructor
class PaymentSessionServiceImpl implements PaymentSessionService {

    private final PaymentSessionRepository paymentSessionRepository;

    private final OrderRepository orderRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    @Override
    public Mono<PaymentSessionUcResponse> getPaymentSessionByCode(String sessionCode) {
        // When the session exists but its order or method is missing, the converter's zip
        // completes empty, so the caller receives an empty Mono rather than an error.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .switchIfEmpty(Mono.error(
                new NotFoundException("Payment session not found: " + sessionCode)))
            .flatMap(this::convertToUcResponse);
    }

    @Override
    public Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId) {
        // Sessions are collected into a list first so their payment methods can be fetched in one
        // batch.
        return paymentSessionRepository.findAllByOrderId(orderId)
            .collectList()
            .flatMapMany(this::convertToConsoleResponse);
    }

    @Override
    public Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // The order must match both the code and the customer id, so another customer's order
        // reads as not found. Only SUCCESS and AUTHORIZED sessions are listed.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(
                Mono.error(() -> new ServerWebInputException("Order not found or does not belong to you"))
            )
            .flatMapMany(o -> paymentSessionRepository.findAllByOrderIdAndStatusIn(o.getId(),
                    List.of(PaymentSessionStatus.SUCCESS, PaymentSessionStatus.AUTHORIZED))
                .collectList()
                .flatMapMany(paymentSessions -> convertToUcResponse(paymentSessions, o)));
    }

    @Override
    public Mono<PaymentSession> cancelPaymentSession(String sessionCode) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .switchIfEmpty(Mono.error(
                new NotFoundException("Payment session not found: " + sessionCode)))
            .flatMap(session -> {
                // Only SUCCESS blocks cancellation. Every other status, including an already
                // cancelled or expired one, is overwritten with CANCELLED.
                if (session.getStatus() == PaymentSessionStatus.SUCCESS) {
                    return Mono.error(
                        new IllegalStateException("Cannot cancel a successful payment session")
                    );
                }
                session.setStatus(PaymentSessionStatus.CANCELLED);
                session.setUpdatedAt(Instant.now());
                return paymentSessionRepository.save(session);
            });
    }

    @Override
    public Mono<PaymentSession> updateSessionStatus(String sessionCode,
        PaymentSessionStatus status) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .switchIfEmpty(Mono.error(
                new NotFoundException("Payment session not found: " + sessionCode)))
            .flatMap(session -> {
                // Any status is accepted without a transition check. Every update to SUCCESS
                // overwrites paidAt with the current instant.
                session.setStatus(status);
                session.setUpdatedAt(Instant.now());
                if (status == PaymentSessionStatus.SUCCESS) {
                    session.setPaidAt(Instant.now());
                }
                return paymentSessionRepository.save(session);
            });
    }

    @Override
    @Transactional
    public Mono<PaymentSession> handlePaymentSuccess(String gatewayTradeNo) {
        return paymentSessionRepository.findByGatewayTradeNo(gatewayTradeNo)
            .switchIfEmpty(Mono.error(
                new NotFoundException("Payment session not found for trade: " + gatewayTradeNo)))
            .flatMap(session -> {
                session.setStatus(PaymentSessionStatus.SUCCESS);
                // An existing paidAt is kept, so a repeated success for the same trade number does
                // not move the paid time. The order then copies this session's paid time.
                if (session.getPaidAt() == null) {
                    session.setPaidAt(Instant.now());
                }
                session.setUpdatedAt(Instant.now());

                // Update order status to paid
                return paymentSessionRepository.save(session)
                    .flatMap(savedSession ->
                        orderRepository.findById(savedSession.getOrderId())
                            .flatMap(order -> {
                                order.setPaymentStatus(OrderPaymentStatus.PAID);
                                order.setPaidAt(savedSession.getPaidAt());
                                order.setUpdatedAt(Instant.now());
                                return orderRepository.save(order);
                            })
                            .thenReturn(savedSession)
                    );
            });
    }

    @Override
    public Mono<Long> cleanExpiredSessions() {
        // The statuses are passed as enum names rather than enum values.
        var pendingStatuses = List.of(PaymentSessionStatus.PENDING.name());
        // Each overdue pending session is saved as EXPIRED through flatMap, so the saves may run
        // concurrently. The result counts the saved sessions.
        return paymentSessionRepository.findAllByStatusInAndExpireAtLessThan(pendingStatuses,
                Instant.now())
            .flatMap(session -> {
                log.info("Expiring payment session: {}", session.getSessionCode());
                session.setStatus(PaymentSessionStatus.EXPIRED);
                session.setUpdatedAt(Instant.now());
                return paymentSessionRepository.save(session);
            })
            .count();
    }

    private Flux<PaymentSessionConsoleResponse> convertToConsoleResponse(
        List<PaymentSession> sessions) {
        // Distinct method ids let the methods load in one query. A session whose method no longer
        // exists gets a null method passed to the response factory.
        var methodIds = sessions.stream()
            .map(PaymentSession::getPaymentMethodId)
            .collect(Collectors.toSet());
        return paymentMethodRepository.findAllById(methodIds)
            .collectMap(PaymentMethod::getId)
            .map(methodMap -> sessions.stream()
                .map(session -> {
                    var method = methodMap.get(session.getPaymentMethodId());
                    return PaymentSessionConsoleResponse.from(session, method);
                })
            )
            .flatMapMany(Flux::fromStream);
    }

    /**
     * Same batch lookup as the console converter. Every response is built against the one order
     * the caller already verified.
     */
    private Flux<PaymentSessionUcResponse> convertToUcResponse(List<PaymentSession> sessions,
        Order order) {
        var methodIds = sessions.stream()
            .map(PaymentSession::getPaymentMethodId)
            .collect(Collectors.toSet());
        return paymentMethodRepository.findAllById(methodIds)
            .collectMap(PaymentMethod::getId)
            .map(methodMap -> sessions.stream()
                .map(session -> {
                    var method = methodMap.get(session.getPaymentMethodId());
                    return PaymentSessionUcResponse.from(order, session, method);
                })
            )
            .flatMapMany(Flux::fromStream);
    }

    /**
     * Both the order and the method must emit. If either is missing, zipWith completes empty and
     * no response is built.
     */
    private Mono<PaymentSessionUcResponse> convertToUcResponse(PaymentSession session) {
        return orderRepository.findById(session.getOrderId())
            .zipWith(paymentMethodRepository.findById(session.getPaymentMethodId()))
            .map(tuple -> {
                var order = tuple.getT1();
                var method = tuple.getT2();
                return PaymentSessionUcResponse.builder()
                    .sessionCode(session.getSessionCode())
                    .orderCode(order.getOrderCode())
                    .paymentMethodId(method.getId())
                    .paymentMethodName(method.getName())
                    .amount(session.getAmount())
                    .status(session.getStatus())
                    .expireAt(session.getExpireAt())
                    .paidAt(session.getPaidAt())
                    .createdAt(session.getCreatedAt())
                    .build();
            });
    }
}
