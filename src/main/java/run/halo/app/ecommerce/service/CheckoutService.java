package run.halo.app.ecommerce.service;

import java.util.Map;

import lombok.Builder;

import org.jspecify.annotations.Nullable;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;

/**
 * Checkout service.
 */
public interface CheckoutService {

    /**
     * Session key for checkout context.
     */
    String CHECKOUT_CONTEXT_SESSION_KEY = "CHECKOUT_CONTEXT";

    /**
     * Calculate the total amount for given checkout context.
     *
     * @param context checkout context
     * @return calculate result
     */
    Mono<CalculateResult> calculate(CheckoutContext context);

    /**
     * Calculate the total amount for given checkout calculate context.
     *
     * @param calculateContext checkout calculate context
     * @return calculate result
     */
    Mono<CalculateResult> calculate(CheckoutCalculateContext calculateContext);

    /**
     * Create checkout context from given request.
     *
     * @param customerId customer ID, can be null for guest checkout
     * @param request checkout request
     * @return checkout context
     */
    Mono<CheckoutContext> createContext(@Nullable Long customerId, PrepareCheckoutRequest request);

    /**
     * Clean up checkout context.
     *
     * @param exchange server web exchange
     * @param checkoutContext checkout context to clean up
     * @return empty mono
     */
    Mono<Void> cleanUpContext(ServerWebExchange exchange, CheckoutContext checkoutContext);

    /**
     * Context for checkout calculation that includes checkout context and product variants.
     *
     * @param checkoutContext checkout context
     * @param productVariantMap product variant id -> product variant e.g. {@code Map<productVariantId: Long, productVariant: ProductVariant>}
     */
    @Builder
    record CheckoutCalculateContext(
        CheckoutContext checkoutContext,
        Map<Long, ProductVariant> productVariantMap
    ) {
    }

}
