package run.halo.app.ecommerce.service;

import java.util.List;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;

/**
 * Service for payment methods and the sales channels that offer them.
 */
public interface PaymentMethodService {

    /**
     * Returns the admin view, with the method's settings included.
     */
    Mono<PaymentMethodResponse> create(PaymentMethodRequest request);

    Mono<PaymentMethodResponse> update(Long id, PaymentMethodRequest request);

    Mono<Void> delete(Long id);

    Mono<PaymentMethodResponse> getById(Long id);

    /**
     * Uses the admin view, so the settings of every listed method are included.
     */
    Flux<PaymentMethodResponse> listAll();

    /**
     * Lists the methods that can pay the customer's pending order.
     */
    Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange);

    /**
     * Lists the enabled methods of a sales channel.
     */
    Flux<PaymentMethodResponse> listBySalesChannel(Long salesChannelId);

    /**
     * Lists the enabled methods of a sales channel that the request's client can use.
     */
    Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange);

    Flux<PaymentProviderResponse> listProviders();

    /**
     * Looks up one provider by its enum value.
     */
    Mono<PaymentProviderResponse> getProvider(PaymentProvider provider);

    /**
     * Replaces the payment methods that a sales channel offers.
     */
    Mono<Void> configureForSalesChannel(Long salesChannelId, List<Long> paymentMethodIds);
}
