/*
 * Builds a checkout context either from a single buy-now item or from the customer's cart rows,
 * checks ids, publication status and stock, and then prices it. Pricing first turns each verified
 * item into an item price detail, then asks the shipping service for fee details, and finally sums
 * everything into one CalculateResult that is stored on the context. cleanUpContext is the closing
 * step: it deletes the purchased cart rows for cart checkouts and removes the context from the web
 * session. Context objects are built inside callables run on a bounded elastic scheduler.
 */
package run.halo.app.ecommerce.service.impl;

import static java.math.BigDecimal.ZERO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CalculateResult.ItemPriceDetail;
import run.halo.app.ecommerce.model.CalculateResult.ShippingFeeDetail;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.ShippingService;
import run.halo.app.ecommerce.service.ShippingService.ShippingCalculationContext;

/**
 * Default implementation of {@link CheckoutService}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class CheckoutServiceImpl implements CheckoutService {

    private final ProductVariantRepository productVariantRepository;

    private final CartItemRepository cartItemRepository;

    private final ShippingService shippingService;

    /**
     * Produces the random UUID that becomes the id of each new checkout context.
     */
    private final IdGenerator idGenerator = new AlternativeJdkIdGenerator();

    /**
     * Not final, so Lombok's required-args constructor leaves it out and it always starts as the
     * bounded elastic scheduler; the context-building callables subscribe on it.
     */
    private Scheduler scheduler = Schedulers.boundedElastic();

    @Override
    public Mono<CalculateResult> calculate(CheckoutContext context) {
        // Collecting into a set removes repeated variant ids, so two items for the same variant
        // cause one lookup.
        var productVariantIds = context.getItems().stream()
            .map(VerifiedCheckoutItem::getProductVariantId)
            .collect(Collectors.toSet());
        // Variants that are not found are simply absent from the map; an empty item list gives an
        // empty map, and pricing still runs and yields zero totals.
        return productVariantRepository.findAllById(productVariantIds)
            .collectMap(ProductVariant::getId)
            .flatMap(variantMap -> calculate(
                CheckoutCalculateContext.builder()
                    .checkoutContext(context)
                    .productVariantMap(variantMap)
                    .build()
            ));
    }

    @Override
    public Mono<CalculateResult> calculate(CheckoutCalculateContext context) {
        final var checkoutContext = context.checkoutContext();
        final var productVariantMap = context.productVariantMap();

        var result = new CalculateResult();
        List<ItemPriceDetail> itemDetails = checkoutContext.getItems()
            .stream()
            .map(item -> {
                // Quantity is converted once so that both subtotals can be computed in BigDecimal
                // arithmetic.
                var quantity = new BigDecimal(item.getQuantity());

                // A null, zero or negative original price falls back to the sale price, so such
                // items show no discount. Example: original 120, sale 100, quantity 3 gives
                // original subtotal 360, sale subtotal 300 and discount 60; with original 0 both
                // subtotals are 300 and the discount is 0.
                BigDecimal originalPrice = Optional.ofNullable(item.getOriginalPrice())
                    .filter(price -> price.signum() > 0)
                    .orElse(item.getPrice());
                BigDecimal originalSubtotal = originalPrice.multiply(quantity);
                BigDecimal saleSubtotal = item.getPrice().multiply(quantity);
                BigDecimal discountAmount = originalSubtotal.subtract(saleSubtotal);

                return ItemPriceDetail.builder()
                    .productVariantId(item.getProductVariantId())
                    .originalPrice(originalPrice)
                    .salePrice(item.getPrice())
                    .originalSubtotal(originalSubtotal)
                    .saleSubtotal(saleSubtotal)
                    .discountAmount(discountAmount)
                    .quantity(item.getQuantity())
                    .build();
            })
            .toList();
        result.setItemDetails(itemDetails);

        // Only assembled here; the shipping lookup does not run until collectList below subscribes
        // to it, and it receives the item details already computed.
        var calculateShippingFee =
            shippingService.calculate(ShippingCalculationContext.builder()
                    .checkoutContext(checkoutContext)
                    .productVariantMap(productVariantMap)
                    .itemDetails(itemDetails)
                    .build());

        // Wrapped in fromRunnable so that the sums run only when subscribed, which happens after
        // doOnNext has stored the shipping details; reading them earlier would see the result
        // before shipping was filled in.
        final Mono<Object> summarize = Mono.fromRunnable(() -> {
            BigDecimal itemSaleSubtotal = result.getItemDetails()
                .stream()
                .map(ItemPriceDetail::saleSubtotal)
                .reduce(ZERO, BigDecimal::add);
            BigDecimal itemOriginalSubtotal = result.getItemDetails()
                .stream()
                .map(ItemPriceDetail::originalSubtotal)
                .reduce(ZERO, BigDecimal::add);
            BigDecimal productDiscountAmount = itemDetails.stream()
                .map(ItemPriceDetail::discountAmount)
                .reduce(ZERO, BigDecimal::add);
            BigDecimal shippingFee = result.getShippingDetails()
                .stream()
                .map(ShippingFeeDetail::shippingFee)
                .reduce(ZERO, BigDecimal::add);

            // Only product-level discounts count toward the total discount; shipping adds no
            // discount.
            BigDecimal totalDiscountAmount =
                productDiscountAmount;
            // Payable is sale subtotal plus shipping. Example: sale subtotal 300 and shipping fees
            // 10 and 5 give payable 315 and original total unchanged.
            BigDecimal payableAmount = itemSaleSubtotal.add(shippingFee);

            result.setSaleTotalAmount(itemSaleSubtotal);
            result.setOriginalTotalAmount(itemOriginalSubtotal);
            result.setTotalDiscountAmount(totalDiscountAmount);
            result.setShippingFeeAmount(shippingFee);
            result.setPayableAmount(payableAmount);
        });

        // The order is fixed: gather all shipping details, store them, summarize, then emit the
        // same result object; an error from the shipping calculation fails the whole Mono.
        return calculateShippingFee
            .collectList()
            .doOnNext(result::setShippingDetails)
            .then(summarize)
            .thenReturn(result);
    }

    @Override
    public Mono<CheckoutContext> createContext(@Nullable Long customerId,
        PrepareCheckoutRequest request) {
        // Switching on a null source throws NullPointerException, because this switch has no null
        // case.
        var source = request.source();
        return switch (source) {
            case BUY_NOW -> createFromBuyNow(request);
            // Cart rows are looked up by owner, so a cart checkout needs a customer; guests can
            // only use buy now.
            case CART -> {
                if (customerId == null) {
                    yield Mono.error(new ServerWebInputException(
                        "Customer id must be provided for cart checkout source."));
                }
                yield createFromCart(customerId, request);
            }
            // Reached for any source constant other than BUY_NOW and CART.
            default -> Mono.error(new ServerWebInputException(
                "Unsupported checkout source: " + source));
        };
    }

    @Override
    public Mono<Void> cleanUpContext(ServerWebExchange exchange, CheckoutContext context) {
        // Only cart-sourced contexts delete cart rows; for buy now the filter leaves this Mono
        // empty and only the session step runs.
        var cleanUpCartItems = Mono.just(context)
            .filter(c -> CheckoutSource.CART.equals(context.getSource()))
            .flatMap(c -> {
                // Null or non-positive cart item ids are skipped and repeats collapse into one id.
                var cartItemIds = c.getItems().stream()
                    .map(VerifiedCheckoutItem::getCartItemId)
                    .filter(Objects::nonNull)
                    .filter(id -> id > 0)
                    .collect(Collectors.toSet());
                // Skips the repository call when no usable ids remain.
                if (cartItemIds.isEmpty()) {
                    return Mono.empty();
                }
                log.debug("Cleaning up cart items with ids: {}", cartItemIds);
                return cartItemRepository.deleteAllById(cartItemIds);
            });

        // Runs after cart deletion because of the then chain below; if deletion fails, the session
        // attribute is not removed.
        var cleanUpSession = exchange.getSession()
            .doOnNext(session -> session.getAttributes().remove(CHECKOUT_CONTEXT_SESSION_KEY));

        // The final then discards the session value so that the caller receives only completion.
        return cleanUpCartItems.then(cleanUpSession).then();
    }

    private Mono<CheckoutContext> createFromBuyNow(PrepareCheckoutRequest request) {
        List<CheckoutItemPayload> items = request.items();
        // Buy now accepts exactly one item; zero or two items are rejected before any lookup.
        if (items.size() != 1) {
            return Mono.error(new ServerWebInputException(
                "Buy now source must have exactly one checkout item."));
        }
        CheckoutItemPayload item = items.getFirst();
        // Validation happens before the query so that a null or non-positive id or quantity never
        // reaches the repository.
        if (!isValidId(item.productVariantId()) || !isValidQuantity(item.quantity())) {
            return Mono.error(new ServerWebInputException(
                "Invalid product variant id or quantity for buy now checkout item."));
        }
        // Two separate filter and switchIfEmpty pairs give distinct errors: a missing or
        // unpublished variant fails first, then stock is checked only when trackInventory is
        // exactly TRUE, so a null flag counts as not tracked.
        return productVariantRepository.findById(item.productVariantId())
            // check whether the product variant is published
            .filter(variant -> ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "The product variant with id " + item.productVariantId()
                    + " does not exist or is not available."
            )))
            // check variant stock if tracking inventory is enabled
            .filter(variant -> !Boolean.TRUE.equals(variant.getTrackInventory())
                || hasSufficientStock(variant, item.quantity())
            )
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "The product variant with id " + item.productVariantId()
                    + " does not have enough stock."
            )))
            .flatMap(variant -> Mono.fromCallable(() -> {
                    // Price and original price come from the stored variant, not from the request,
                    // so the client cannot set its own price.
                    var quantity = item.quantity();
                    var context = new CheckoutContext();
                    context.setId(idGenerator.generateId().toString());
                    context.setSource(CheckoutSource.BUY_NOW);
                    context.setItems(
                        List.of(VerifiedCheckoutItem.builder()
                            .productVariantId(variant.getId())
                            .price(variant.getPrice())
                            .originalPrice(variant.getOriginalPrice())
                            .quantity(quantity)
                            .selectedShippingRateId(item.selectedShippingRateId())
                            .build())
                    );
                    context.setSelectedAddressId(request.selectedAddressId());
                    return context;
                }).subscribeOn(scheduler)
                .flatMap(context -> calculate(CheckoutCalculateContext.builder()
                    .checkoutContext(context)
                    .productVariantMap(Map.of(variant.getId(), variant))
                    .build())
                    .doOnNext(context::setCalculateResult)
                    .thenReturn(context)
                )
            );
    }

    /**
     * Unlike buy now, quantities come from the stored cart rows, and the request supplies only
     * cart item ids and shipping choices.
     */
    private Mono<CheckoutContext> createFromCart(Long customerId, PrepareCheckoutRequest request) {
        List<CheckoutItemPayload> items = request.items();
        if (items.isEmpty()) {
            return Mono.error(new ServerWebInputException(
                "Cart source must have at least one checkout item."));
        }
        // Any single null or non-positive cart item id rejects the whole request.
        boolean invalid = items.stream()
            .anyMatch(item -> !isValidId(item.cartItemId()));
        if (invalid) {
            return Mono.error(new ServerWebInputException(
                "Invalid cart id or quantity for cart checkout items."));
        }
        // find cart items for the given customer
        var cartItemIds = items.stream()
            .map(CheckoutItemPayload::cartItemId)
            .collect(Collectors.toSet());
        // The query is limited to the given customer, so only that customer's cart rows are ever
        // priced.
        return cartItemRepository.findAllByCustomerIdAndIdIn(customerId, cartItemIds)
            .collectList()
            .flatMap(cartItems -> {
                var productVariantIds = cartItems.stream()
                    .map(CartItem::getProductVariantId)
                    .collect(Collectors.toSet());
                // Unpublished variants are dropped before the map is built, so the loop below
                // treats them exactly like variants that do not exist.
                return productVariantRepository.findAllById(productVariantIds)
                    .filter(variant -> ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
                    .collectMap(ProductVariant::getId)
                    .flatMap(variantMap -> Mono.fromCallable(() -> {
                            // build checkout context from cart items
                            var verifiedItems = new ArrayList<VerifiedCheckoutItem>(
                                cartItems.size());
                            // A cart item id that the request repeats is an input error. Every
                            // cart row returned has its id in this map, because the query was
                            // restricted to these ids.
                            var itemMap = items.stream()
                                .collect(Collectors.toMap(
                                    CheckoutItemPayload::cartItemId,
                                    Function.identity(),
                                    (first, second) -> {
                                        // Thrown inside fromCallable, so it reaches the caller as
                                        // an error signal rather than escaping the reactive chain.
                                        throw new ServerWebInputException(
                                            "Duplicate cart item id: " + first.cartItemId());
                                    }
                                ));
                            // Iterates the rows that were found, not the request items, and each
                            // row contributes one verified item.
                            for (CartItem cartItem : cartItems) {
                                // The cart row's stored quantity is used; the request does not
                                // override it.
                                var quantity = cartItem.getQuantity();
                                // A cart row whose variant no longer exists or is not published
                                // (filtered out of the map above) fails the whole checkout.
                                var variant = variantMap.get(cartItem.getProductVariantId());
                                if (variant == null) {
                                    throw new ServerWebInputException(
                                        "The product variant with id " +
                                            cartItem.getProductVariantId() +
                                            " does not exist or is not available.");
                                }
                                // The current variant price is used at checkout time, whatever
                                // price the item had when it was added to the cart.
                                var price = variant.getPrice();
                                var selectedShippingRateId =
                                    itemMap.get(cartItem.getId()).selectedShippingRateId();
                                // The item is added before its stock check, but a failed check
                                // throws and discards the whole list, so no partial context is
                                // returned.
                                verifiedItems.add(VerifiedCheckoutItem.builder()
                                    .productVariantId(variant.getId())
                                    .selectedShippingRateId(selectedShippingRateId)
                                    .cartItemId(cartItem.getId())
                                    .originalPrice(variant.getOriginalPrice())
                                    .price(price)
                                    .quantity(quantity)
                                    .build());
                                // check variant stock if tracking inventory is enabled
                                if (Boolean.TRUE.equals(variant.getTrackInventory())
                                    && !hasSufficientStock(variant, quantity)) {
                                    throw new ServerWebInputException(
                                        "The product variant with id " +
                                            variant.getId() +
                                            " does not have enough stock.");
                                }
                            }
                            // The context is only created after every row has passed the variant
                            // and stock checks.
                            var context = new CheckoutContext();
                            context.setId(idGenerator.generateId().toString());
                            context.setSource(CheckoutSource.CART);
                            context.setItems(verifiedItems);
                            context.setSelectedAddressId(request.selectedAddressId());
                            return context;
                        }).subscribeOn(scheduler)
                        .flatMap(context -> calculate(
                            CheckoutCalculateContext.builder()
                                .checkoutContext(context)
                                .productVariantMap(variantMap)
                                .build()
                            ).doOnNext(context::setCalculateResult)
                            .thenReturn(context)
                        )
                    );
            });
    }

    /**
     * A null stock counts as insufficient; the bound is inclusive, so stock 5 allows a request of
     * 5 but not 6.
     */
    private static boolean hasSufficientStock(ProductVariant variant, Integer requestedQuantity) {
        var stock = variant.getStock();
        return stock != null && stock >= requestedQuantity;
    }

    /**
     * Rejects null, zero and negative quantities.
     */
    private static boolean isValidQuantity(Integer quantity) {
        return quantity != null && quantity > 0;
    }

    /**
     * Rejects null, zero and negative ids; the same rule is applied to variant ids and cart item
     * ids.
     */
    private static boolean isValidId(Long id) {
        return id != null && id > 0;
    }
}
