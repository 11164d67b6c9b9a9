/*
 * Manages stored payment methods and ties each one to a provider implementation chosen from the
 * PaymentMethodProvider beans in the application context. Create and update first resolve the
 * provider, then let it validate the settings, save the row and publish a
 * PaymentConfigChangedEvent carrying the saved entity, and only then map it to a response. The
 * provider map is rebuilt from the context on each lookup. Public listings go from an order to its
 * sales channel, then to the channel's enabled methods whose provider supports the caller's
 * platform. Channel configuration replaces all of a channel's links inside one transaction.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.SalesChannelPaymentMethod;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;
import run.halo.app.ecommerce.payment.PaymentConfigChangedEvent;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelPaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * 支付方式服务实现。
 */
@Service
@RequiredArgsConstructor
class PaymentMethodServiceImpl implements PaymentMethodService {

    private final PaymentMethodRepository paymentMethodRepository;
    private final SalesChannelRepository salesChannelRepository;
    private final SalesChannelPaymentMethodRepository salesChannelPaymentMethodRepository;

    private final OrderRepository orderRepository;

    /**
     * Serves two roles: looking up PaymentMethodProvider beans, and publishing
     * PaymentConfigChangedEvent after successful saves.
     */
    private final ApplicationContext applicationContext;

    @Override
    public Mono<PaymentMethodResponse> create(PaymentMethodRequest request) {
        // An unknown provider fails here with an input error, before any entity is built or saved.
        return getPaymentMethodProvider(request.getProvider())
            .flatMap(paymentMethodProvider -> {
                // The name is stored trimmed, the raw settings are wrapped in a new
                // PaymentMethodConfig, and enabled is true only when the request holds
                // Boolean.TRUE, so a null enabled gives a disabled method.
                var method = PaymentMethod.builder()
                    .provider(request.getProvider())
                    .scene(request.getScene())
                    .name(request.getName().trim())
                    .config(PaymentMethodConfig.builder()
                        .settings(request.getConfig())
                        .build())
                    .isEnabled(Boolean.TRUE.equals(request.getEnabled()))
                    .build();

                // Validation runs before save, so settings the provider rejects never reach the
                // repository and publish no event.
                var errors = paymentMethodProvider.validateSettings(method.getConfig());

                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }

                // A duplicate provider and scene surfaces as DuplicateKeyException and becomes an
                // input error. doOnNext runs only on a successful save, so the event always
                // carries the persisted row.
                return paymentMethodRepository.save(method)
                    .onErrorMap(DuplicateKeyException.class,
                        e -> new ServerWebInputException(
                            "The combination of the provider and scene already exists."))
                    .doOnNext(created -> applicationContext.publishEvent(
                        new PaymentConfigChangedEvent(this, created)))
                    .map(paymentMethod -> toResponse(paymentMethod, paymentMethodProvider));
            });
    }

    @Override
    public Mono<PaymentMethodResponse> update(Long id, PaymentMethodRequest request) {
        // zipWith is empty if the row is missing, and the error below then reports a missing
        // payment method. An unknown provider fails earlier with its own error. Provider, name,
        // config and enabled are copied onto the row, and the settings are validated as in create.
        // The scene in the request is never stored.
        return getPaymentMethodProvider(request.getProvider())
            .zipWith(paymentMethodRepository.findById(id))
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "The payment method does not exist: %s".formatted(id))))
            .flatMap(tuple2 -> {
                var existing = tuple2.getT2();
                existing.setProvider(request.getProvider());
                existing.setName(request.getName().trim());
                existing.setConfig(PaymentMethodConfig.builder()
                    .settings(request.getConfig())
                    .build());
                existing.setIsEnabled(Boolean.TRUE.equals(request.getEnabled()));
                var paymentMethodProvider = tuple2.getT1();
                // The provider validates after the request fields are copied onto the loaded
                // entity. On errors nothing is saved, though the in-memory entity is already
                // changed.
                var errors = paymentMethodProvider.validateSettings(existing.getConfig());
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                // Switching the provider keeps the stored scene, so it can collide with another
                // row of that provider and scene and give the same duplicate error as create.
                return paymentMethodRepository.save(existing)
                    .onErrorMap(DuplicateKeyException.class,
                        e -> new ServerWebInputException(
                            "The combination of the provider and scene already exists."))
                    .doOnNext(updated -> applicationContext.publishEvent(
                        new PaymentConfigChangedEvent(this, updated)))
                    .map(paymentMethod -> toResponse(paymentMethod, paymentMethodProvider));
            });
    }

    @Override
    public Mono<Void> delete(Long id) {
        // A missing id gives 404 here, while getById and update report a missing method as an
        // input error.
        return paymentMethodRepository.existsById(id)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(
                        new ResponseStatusException(HttpStatus.NOT_FOUND, "支付方式不存在: " + id));
                }
                // 删除关联的 SalesChannelPaymentMethod，再删除支付方式
                return salesChannelPaymentMethodRepository.deleteAllByPaymentMethodId(id)
                    .then(paymentMethodRepository.deleteById(id));
            });
    }

    @Override
    public Mono<PaymentMethodResponse> getById(Long id) {
        // zipWhen resolves the provider only after the row is found, and the static toResponse
        // combines both. A stored provider with no registered bean fails with the unsupported
        // provider error.
        return paymentMethodRepository.findById(id)
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "The payment method does not exist: %s".formatted(id))))
            .zipWhen(paymentMethod ->
                    getPaymentMethodProvider(paymentMethod.getProvider()),
                PaymentMethodServiceImpl::toResponse
            );
    }

    @Override
    public Flux<PaymentMethodResponse> listAll() {
        // Each row resolves its own provider. One row whose provider has no bean errors the whole
        // Flux instead of being skipped.
        return paymentMethodRepository.findAll()
            .flatMap(paymentMethod -> getPaymentMethodProvider(paymentMethod.getProvider())
                .map(provider -> toResponse(paymentMethod, provider)));
    }

    @Override
    public Flux<PaymentMethodPublicResponse> listAvailable(Long customerId,
        String orderCode, ServerWebExchange exchange) {
        // The lookup by order code and customer checks ownership first, then the pending check
        // runs. An order with any other payment status is emptied by the filter, so the second
        // switchIfEmpty reports it.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "The order does not exist or does not belong to the current customer.\n")))
            .filter(o -> Order.OrderPaymentStatus.PENDING.equals(o.getPaymentStatus()))
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "The order is not in a pending payment status and cannot be paid again.\n")))
            .map(Order::getSalesChannelId)
            .flatMapMany(salesChannelId -> listBySalesChannelPublic(salesChannelId, exchange));
    }

    @Override
    public Flux<PaymentMethodResponse> listBySalesChannel(Long salesChannelId) {
        // Links are resolved one by one. A link to a deleted row yields empty and disappears, and
        // disabled methods are filtered out. No provider is consulted, so the response comes from
        // the one-argument from, and flatMap does not keep link order.
        return salesChannelPaymentMethodRepository.findAllBySalesChannelId(salesChannelId)
            .flatMap(scpm -> paymentMethodRepository.findById(scpm.getPaymentMethodId()))
            .filter(method -> Boolean.TRUE.equals(method.getIsEnabled()))
            .map(PaymentMethodResponse::from);
    }

    @Override
    public Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange) {
        // The map is built once per call and shared by the filter and map steps below, so both see
        // the same provider beans.
        var providerMap = getProviderMap();
        // Ids are collected first so that the enabled methods are loaded in one query. An empty id
        // list is filtered into an empty result, so that query is never issued.
        return salesChannelPaymentMethodRepository.findAllBySalesChannelId(salesChannelId)
            .map(SalesChannelPaymentMethod::getPaymentMethodId)
            .collectList()
            .filter(Predicate.not(Collection::isEmpty))
            .flatMapMany(paymentMethodRepository::findAllByIdInAndIsEnabledTrue)
            .filter(pm -> {
                // Methods are dropped when their provider has no bean or reports no support for
                // this exchange. A channel with three enabled methods may therefore return fewer.
                var provider = providerMap.get(pm.getProvider());
                return provider != null && provider.platformSupported(exchange);
            })
            .map(pm -> {
                var provider = providerMap.get(pm.getProvider());
                return PaymentMethodPublicResponse.from(pm, provider);
            });
    }

    @Override
    public Flux<PaymentProviderResponse> listProviders() {
        // Gives one entry per registered provider bean, in the iteration order of the collected
        // map, which is not sorted.
        return Flux.fromIterable(getProviderMap().values())
            .map(PaymentProviderResponse::from);
    }

    @Override
    public Mono<PaymentProviderResponse> getProvider(PaymentProvider provider) {
        // An unknown provider gives 404 here, while create and update report it as an input error.
        var providerImpl = getProviderMap().get(provider);
        if (providerImpl == null) {
            return Mono.error(
                new ResponseStatusException(HttpStatus.NOT_FOUND, "支付提供商不存在: " + provider));
        }
        return Mono.just(PaymentProviderResponse.from(providerImpl));
    }

    @Override
    @Transactional
    public Mono<Void> configureForSalesChannel(Long salesChannelId, List<Long> paymentMethodIds) {
        // A missing channel gives 404 before any link is deleted.
        return salesChannelRepository.existsById(salesChannelId)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "销售渠道不存在: " + salesChannelId));
                }

                // Old links are cleared first, so the new list fully replaces the old one. This
                // runs in a transaction. If any id is missing, the error stops the flow and rolls
                // back the delete and the links already saved. Ids are checked and saved
                // concurrently through flatMap. A duplicate id in the list saves a duplicate link
                // unless the repository rejects it. An empty list leaves the channel with no
                // payment methods.
                return salesChannelPaymentMethodRepository.deleteAllBySalesChannelId(salesChannelId)
                    .thenMany(Flux.fromIterable(paymentMethodIds)
                        .flatMap(pmId -> paymentMethodRepository.existsById(pmId)
                            .flatMap(pmExists -> {
                                if (!pmExists) {
                                    return Mono.error(
                                        new ServerWebInputException("支付方式不存在: " + pmId));
                                }
                                var scpm = SalesChannelPaymentMethod.builder()
                                    .salesChannelId(salesChannelId)
                                    .paymentMethodId(pmId)
                                    .build();
                                return salesChannelPaymentMethodRepository.save(scpm);
                            })))
                    .then();
            });
    }

    /**
     * Collectors.toMap throws IllegalStateException when two beans return the same
     * PaymentProvider, so each provider must have exactly one bean. Every call queries the context
     * and builds a fresh map.
     */
    private Map<PaymentProvider, PaymentMethodProvider> getProviderMap() {
        return applicationContext.getBeansOfType(PaymentMethodProvider.class)
            .values()
            .stream()
            .collect(Collectors.toMap(PaymentMethodProvider::getProvider, Function.identity()));
    }

    /**
     * justOrEmpty turns a missing map entry into an empty Mono, and switchIfEmpty turns that into
     * the error. The supplier builds the exception only when the error is actually emitted.
     */
    private Mono<PaymentMethodProvider> getPaymentMethodProvider(PaymentProvider provider) {
        return Mono.justOrEmpty(getProviderMap().get(provider))
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException("Unsupported payment provider: " + provider)
            ));
    }

    /**
     * Static so that getById can pass it as the combinator of zipWhen.
     */
    private static PaymentMethodResponse toResponse(PaymentMethod method,
        PaymentMethodProvider paymentMethodProvider) {
        return PaymentMethodResponse.from(method, paymentMethodProvider);
    }

}
