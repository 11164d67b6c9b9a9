/*
 * Drives an order's payment through its provider. Initiation reuses or builds a pending payment
 * session, passes a context to the provider bean for the payment method, then saves the session
 * with the gateway payload. Callbacks and status syncs find the session by code, let the provider
 * act on the session in the context, and then branch on that session's status. Successful and
 * authorized outcomes make a conditional order update inside a transaction, and the session is
 * saved only if a row changed. Any other outcome just saves the session. Providers are resolved
 * from the Spring context on each call, and the clock supplies session expiry and paid instants.
 */
package run.halo.app.ecommerce.service.impl;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.payment.PaymentCallbackContext;
import run.halo.app.ecommerce.payment.PaymentInitiateContext;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.payment.PaymentQueryContext;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.infra.ExternalUrlSupplier;

/**
 * Payment service for ecommerce module.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class PaymentServiceImpl implements PaymentService {

    /**
     * Lifetime of a newly built session: one created at instant t expires at t plus 30 minutes. A
     * reused pending session keeps its own expiry.
     */
    private static final Duration DEFAULT_SESSION_EXPIRE_DURATION = Duration.ofMinutes(30);

    private final PaymentSessionRepository paymentSessionRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final ApplicationContext applicationContext;

    private final ExternalUrlSupplier externalUrlSupplier;

    /**
     * Initialized in place, so Lombok's generated constructor does not take it as a parameter and
     * every instance uses the UUID generator.
     */
    private final SessionCodeGenerator sessionCodeGenerator = new UuidSessionCodeGenerator();

    private final ReactiveTransactionManager txManager;

    /**
     * Non-final, so it is left out of the generated constructor. It is the only time source here,
     * for new session expiry and for the paid instant passed to the order repository.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Initiate payment for an order.
     * Retrieves order details, validates order, and initiates the payment via a payment method provider.
     *
     * @param orderCode order code to initiate payment for
     * @param request payment initiation request
     * @param exchange server web exchange for request context
     * @return mono of payment initiation response
     */
    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(String orderCode,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // A missing order fails first. Then the filter empties the Mono for any payment status
        // other than PENDING, which makes the second switchIfEmpty raise its error. The payment
        // method lookup is zipped in separately and fails on its own if the id matches nothing.
        return orderRepository.findByOrderCode(orderCode)
            .switchIfEmpty(Mono.error(() ->
                new ServerWebInputException("Order " + orderCode + " was not found or deleted")))
            .filter(o -> Order.OrderPaymentStatus.PENDING.equals(o.getPaymentStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Order " + orderCode + " is not in pending payment status")))
            .zipWhen(
                o -> orderItemRepository.findAllByOrderId(o.getId()).collectList()
            )
            .zipWith(paymentMethodRepository.findById(request.paymentMethodId())
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "Payment method " + request.paymentMethodId() + " was not found"))))
            .flatMap(tuple2 -> {
                // The tuple is shaped ((order, items), method) because zipWhen nests the items
                // with the order and zipWith then adds the method.
                var order = tuple2.getT1().getT1();
                var orderItems = tuple2.getT1().getT2();
                var paymentMethod = tuple2.getT2();
                // Reuses a pending session for the same order and method, so repeated initiation
                // does not pile up sessions. Mono.defer delays generating a code until the lookup
                // comes back empty. A new session is unsaved at this point, and its amount is the
                // current order total; a reused session keeps its stored amount and expiry, while
                // the context always carries the current total.
                return paymentSessionRepository.findFirstByOrderIdAndPaymentMethodIdAndStatus(
                        order.getId(), paymentMethod.getId(), PaymentSessionStatus.PENDING
                    )
                    .switchIfEmpty(Mono.defer(() -> sessionCodeGenerator.generateCode().map(sessionCode ->
                        PaymentSession.builder()
                            .orderId(order.getId())
                            .paymentMethodId(paymentMethod.getId())
                            .sessionCode(sessionCode)
                            .status(PaymentSessionStatus.PENDING)
                            .amount(order.getTotalAmount())
                            .expireAt(clock.instant().plus(DEFAULT_SESSION_EXPIRE_DURATION))
                            .build()
                    )))
                    .map(paymentSession -> PaymentInitiateContext.builder()
                        .order(order)
                        .orderItems(orderItems)
                        .method(paymentMethod)
                        .session(paymentSession)
                        .notifyUrl(buildNotifyUrl(paymentSession, exchange))
                        .returnUrl(buildReturnUrl(request.returnUrl(), exchange))
                        .preferredResponseType(request.preferredResponseType())
                        .description(buildPaymentDescription(orderItems))
                        .amount(order.getTotalAmount())
                        .build()
                    );
            })
            .flatMap(context -> {
                // An unknown provider fails as an input error before anything is saved, so a newly
                // built session is discarded.
                var paymentProvider = getProvider(context.method().getProvider());
                if (paymentProvider == null) {
                    return Mono.error(new ServerWebInputException(
                        "Payment provider not found: " + context.method().getProvider()));
                }
                // The session is saved only after the provider emits a payload, so a new session
                // reaches the repository only when initiation succeeds. The stored gateway payload
                // is the payload's toString().
                return paymentProvider.initiatePayment(context, exchange)
                    .flatMap(payload -> {
                        var session = context.session();
                        var method = context.method();
                        // update session with payload
                        session.setGatewayPayload(payload.toString());
                        // save session
                        return paymentSessionRepository.save(session)
                            .map(savedSession -> PaymentInitiateResponse.builder()
                                .payload(payload)
                                .sessionCode(savedSession.getSessionCode())
                                .paymentProvider(method.getProvider())
                                .paymentScene(method.getScene())
                                .build()
                            );
                    });
            });
    }

    /**
     * Handle payment callback.
     * Retrieves relevant entities, delegates to the appropriate provider,
     * and processes payment status based on the outcome.
     *
     * @param sessionCode payment session code
     * @param exchange server web exchange
     * @return mono of server response
     */
    @Override
    public Mono<ServerResponse> handlePaymentCallback(String sessionCode,
        ServerWebExchange exchange) {
        // An unknown session code, or a missing method or order, makes the zips complete empty.
        // The method then returns an empty Mono rather than an error.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .zipWhen(paymentSession -> paymentMethodRepository.findById(
                    paymentSession.getPaymentMethodId())
                .zipWith(orderRepository.findById(paymentSession.getOrderId()))
            )
            .flatMap(tuple2 -> {
                var paymentSession = tuple2.getT1();
                var paymentMethod = tuple2.getT2().getT1();
                var order = tuple2.getT2().getT2();
                var paymentProvider = getProvider(paymentMethod.getProvider());
                if (paymentProvider == null) {
                    log.warn("Payment provider {} not found while processing payment callback for"
                            + " payment session {}", paymentMethod.getProvider(),
                        paymentSession.getSessionCode());
                    return Mono.error(new ServerWebInputException(
                        "Payment provider not found: " + paymentMethod.getProvider()));
                }

                // The branch below reads the status from the session held in this context once the
                // provider's response arrives. Any status change the provider makes to that
                // session object therefore decides which handler runs.
                var context = PaymentCallbackContext.builder()
                    .session(paymentSession)
                    .method(paymentMethod)
                    .order(order)
                    .build();
                return paymentProvider.handleCallback(context, exchange)
                    .flatMap(serverResponse -> {
                        var updatedSession = context.session();
                        if (log.isDebugEnabled()) {
                            log.debug("Payment session {} updated to status {}",
                                updatedSession.getSessionCode(), updatedSession.getStatus());
                        }
                        // SUCCESS leads to the paid path and AUTHORIZED to the authorizing path.
                        // Any other status, including one still PENDING, only saves the session.
                        // The provider's response is returned only after the persistence step
                        // completes.
                        if (PaymentSessionStatus.SUCCESS.equals(updatedSession.getStatus())) {
                            return handleSuccessfulPayment(updatedSession)
                                .thenReturn(serverResponse);
                        } else if (PaymentSessionStatus.AUTHORIZED.equals(
                            updatedSession.getStatus())) {
                            return handleAuthorizedPayment(updatedSession)
                                .thenReturn(serverResponse);
                        } else {
                            return handleFailedPayment(updatedSession)
                                .thenReturn(serverResponse);
                        }
                    });
            });
    }

    /**
     * Moves the order from PENDING to AUTHORIZING only if it is still PENDING. Zero affected rows
     * logs a warning, and the filter drops the signal so the session is not saved. The update and
     * the save share one transaction from an operator built per call.
     */
    private Mono<Void> handleAuthorizedPayment(PaymentSession paymentSession) {
        var tx = TransactionalOperator.create(txManager);
        log.info("Try to mark order {} as authorizing for payment session {}",
            paymentSession.getOrderId(), paymentSession.getSessionCode());
        return orderRepository.updatePaymentStatus(paymentSession.getOrderId(),
                Order.OrderPaymentStatus.AUTHORIZING, Order.OrderPaymentStatus.PENDING)
            .doOnNext(affectedRows -> {
                if (affectedRows == 0) {
                    log.warn("Failed to mark order {} as authorizing for session {}, it may have been changed",
                        paymentSession.getOrderId(), paymentSession.getSessionCode());
                }
            })
            .filter(affectedRows -> affectedRows > 0)
            .flatMap(ignored -> paymentSessionRepository.save(paymentSession))
            .as(tx::transactional)
            .then();
    }

    /**
     * Saves the session in whatever state the provider left it, with no order change and no
     * transaction.
     */
    private Mono<Void> handleFailedPayment(PaymentSession paymentSession) {
        return paymentSessionRepository.save(paymentSession)
            .then();
    }

    /**
     * The repository decides whether the order can become paid, with the clock's current instant
     * as the paid time. Only a nonzero row count lets the session save run, inside the same
     * transaction as the order update.
     */
    private Mono<Void> handleSuccessfulPayment(PaymentSession paymentSession) {
        var tx = TransactionalOperator.create(txManager);
        log.info("Try to mark order {} as paid for payment session {}",
            paymentSession.getOrderId(), paymentSession.getSessionCode());
        return orderRepository.tryToMarkOrderAsPaid(paymentSession.getOrderId(), clock.instant())
            .doOnNext(affectedRows -> {
                if (affectedRows == 0) {
                    log.warn("Failed to mark order {} as paid for session {}, it may have been changed",
                        paymentSession.getOrderId(), paymentSession.getSessionCode());
                }
            })
            .filter(affectedRows -> affectedRows > 0)
            .flatMap(ignored -> paymentSessionRepository.save(paymentSession))
            .as(tx::transactional)
            .then();
    }

    /**
     * Only PENDING, FAILED or EXPIRED sessions qualify. A missing or ineligible session becomes an
     * input error. A missing method or order makes Mono.zip complete empty, so the sync quietly
     * does nothing.
     */
    @Override
    public Mono<Void> syncPaymentStatus(String sessionCode) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .filter(PaymentServiceImpl::needsSync)
            .switchIfEmpty(Mono.error(() ->
                new ServerWebInputException("""
                        Payment session %s not found or not eligible for syncing"""
                    .formatted(sessionCode))))
            .zipWhen(session -> Mono.zip(
                paymentMethodRepository.findById(session.getPaymentMethodId()),
                orderRepository.findById(session.getOrderId())
            ))
            .flatMap(tuple2 -> {
                var session = tuple2.getT1();
                var method = tuple2.getT2().getT1();
                var order = tuple2.getT2().getT2();
                var provider = getProvider(method.getProvider());
                if (provider == null) {
                    return Mono.error(new ServerWebInputException(
                        "Payment provider %s not found while syncing payment session %s".formatted(
                            method.getProvider(), session.getSessionCode())));
                }
                var context = PaymentQueryContext.builder()
                    .method(method)
                    .session(session)
                    .order(order)
                    .build();
                // The provider's emitted value is ignored, and the session status is read only
                // after it completes. SUCCESS goes through the paid path. Every other status,
                // AUTHORIZED included, just saves the session.
                return provider.reconcilePayment(context)
                    .then(Mono.defer(() -> {
                        var updatedSession = context.session();
                        if (log.isDebugEnabled()) {
                            log.debug("Payment session {} updated to status {}",
                                updatedSession.getSessionCode(), updatedSession.getStatus());
                        }
                        if (PaymentSessionStatus.SUCCESS.equals(updatedSession.getStatus())) {
                            return handleSuccessfulPayment(updatedSession);
                        } else {
                            return handleFailedPayment(updatedSession);
                        }
                    }));
            })
            .then();
    }

    /**
     * Collects all PaymentMethodProvider beans on each call and keys them by provider enum name.
     * Two beans reporting the same provider make Collectors.toMap throw IllegalStateException.
     * Returns null when no bean matches, and callers turn that into an input error.
     */
    private @Nullable PaymentMethodProvider getProvider(PaymentProvider provider) {
        Map<String, PaymentMethodProvider> providers =
            applicationContext.getBeansOfType(PaymentMethodProvider.class).values()
                .stream()
                .collect(Collectors.toMap(p -> p.getProvider().name(), Function.identity()));
        return providers.get(provider.name());
    }

    /**
     * Starts from the external base URL of the current request, appends the fixed API path, then
     * adds the segments payment-sessions, the session code and callback. Because the code goes in
     * as its own path segment, it stays one segment.
     */
    private String buildNotifyUrl(PaymentSession paymentSession, ServerWebExchange exchange) {
        var url = externalUrlSupplier.getURL(exchange.getRequest());
        return UriComponentsBuilder.fromUriString(url.toString())
            .path("/apis/api.ecommerce.halo.run/v1alpha1")
            .pathSegment("payment-sessions", paymentSession.getSessionCode(), "callback")
            .toUriString();
    }

    /**
     * Keeps only the path, query and fragment of the requested return URL. The scheme and host
     * always come from this site's external URL. A null input yields null, and a malformed one
     * makes URI.create throw IllegalArgumentException.
     */
    private @Nullable String buildReturnUrl(@Nullable String returnUrl,
        ServerWebExchange exchange) {
        if (returnUrl == null) {
            return null;
        }
        var url = externalUrlSupplier.getURL(exchange.getRequest());
        var returnUri = URI.create(returnUrl);
        return UriComponentsBuilder.fromUriString(url.toString())
            .path(returnUri.getPath())
            .query(returnUri.getQuery())
            .fragment(returnUri.getFragment())
            .toUriString();
    }

    private static boolean needsSync(PaymentSession session) {
        return PaymentSessionStatus.PENDING.equals(session.getStatus())
            || PaymentSessionStatus.FAILED.equals(session.getStatus())
            || PaymentSessionStatus.EXPIRED.equals(session.getStatus());
    }

    /**
     * An empty list fails the assertion with IllegalArgumentException. A single item gives just
     * its title. Several items give the first title followed by a fixed suffix with the summed
     * quantity, so quantities 2 and 3 yield 5.
     */
    private String buildPaymentDescription(List<OrderItem> orderItems) {
        Assert.notEmpty(orderItems, "Order items must not be empty");
        var firstTitle = orderItems.getFirst().getItemTitle();
        if (orderItems.size() == 1) {
            return firstTitle;
        } else {
            int totalQuantity =
                orderItems.stream().mapToInt(OrderItem::getQuantity).sum();
            return firstTitle + " 等" + totalQuantity + "件商品";
        }
    }
}
