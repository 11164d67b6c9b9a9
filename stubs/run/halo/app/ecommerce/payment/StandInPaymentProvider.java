/*
 * Stand-in for the online payment gateway, which cannot be reached here. It serves ALIPAY and
 * answers unpaid: only a call of markPaid or markAuthorized (a test's own call) marks a session,
 * and the callback and reconciliation read that mark into the session.
 */
package run.halo.app.ecommerce.payment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.MapBindingResult;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;

@Component
public class StandInPaymentProvider implements PaymentMethodProvider {

    static final String MERCHANT_ID = "merchantId";

    private final Map<String, Mark> marks = new ConcurrentHashMap<>();

    public void markPaid(String sessionCode, String gatewayTradeNo) {
        marks.put(sessionCode, new Mark(PaymentSessionStatus.SUCCESS, gatewayTradeNo));
    }

    public void markAuthorized(String sessionCode, String gatewayTradeNo) {
        marks.put(sessionCode, new Mark(PaymentSessionStatus.AUTHORIZED, gatewayTradeNo));
    }

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.ALIPAY;
    }

    @Override
    public String getDisplayName() {
        return "Alipay (stand-in)";
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        var settings = config.settings() == null ? Map.<String, String>of() : config.settings();
        var errors = new MapBindingResult(new HashMap<>(settings), "settings");
        if (!StringUtils.hasText(settings.get(MERCHANT_ID))) {
            errors.rejectValue(MERCHANT_ID, "NotBlank", "must not be blank");
        }
        return errors;
    }

    @Override
    public boolean platformSupported(ServerWebExchange exchange) {
        return true;
    }

    @Override
    public Mono<JsonNode> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        var type = context.preferredResponseType() == null
            ? PaymentResponseType.REDIRECT : context.preferredResponseType();
        var payload = JsonNodeFactory.instance.objectNode()
            .put("type", type.name())
            .put("sessionCode", context.session().getSessionCode())
            .put("amount", context.amount())
            .put("description", context.description())
            .put("returnUrl", context.returnUrl());
        return Mono.just(payload);
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        applyMark(context.session());
        return ServerResponse.ok().bodyValue("success");
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        return Mono.fromRunnable(() -> applyMark(context.session()));
    }

    private void applyMark(PaymentSession session) {
        var mark = marks.get(session.getSessionCode());
        if (mark == null) {
            return;
        }
        session.setStatus(mark.status());
        session.setGatewayTradeNo(mark.gatewayTradeNo());
        if (mark.status() == PaymentSessionStatus.SUCCESS) {
            session.setPaidAt(Instant.now());
        }
    }

    private record Mark(PaymentSessionStatus status, String gatewayTradeNo) {
    }
}
