/*
 * Creates, reads, pages and updates a customer's orders through reactive repositories and an R2DBC
 * template. Every read and the received update select the order by order code and customer id
 * together. toResponse then attaches the order's items to each order returned. createOrder loads
 * the checkout's variants and its optional address, then saves the order and, after it, each item.
 * The method is marked @Transactional, and an item whose variant is missing ends the whole result
 * with an error. Marking an order as received is a conditional status update, and its affected-row
 * count decides between success and a bad-input error.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.OrderShippingAddress;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariantSnapshot;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Default implementation of {@link OrderService}.
 */
@Service
@RequiredArgsConstructor
class OrderServiceImpl implements OrderService {

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final ProductVariantRepository productVariantRepository;

    private final UserAddressRepository userAddressRepository;

    private final R2dbcEntityTemplate template;

    /**
     * Created here, not injected, and it yields random UUIDs. createOrder strips the four dashes
     * from the 36-character text, which leaves a 32-character order code.
     */
    private final IdGenerator idGenerator = new AlternativeJdkIdGenerator();

    @Override
    @Transactional
    public Mono<OrderCreateResult> createOrder(Long customerId, CheckoutContext checkoutContext) {
        // Collected into a set, so a variant bought on several checkout lines is fetched only
        // once. Each line is matched back to its variant by id further down.
        var variantIds = checkoutContext.getItems().stream()
            .map(VerifiedCheckoutItem::getProductVariantId)
            .collect(Collectors.toSet());
        // Wrapping the address in an Optional keeps this Mono non-empty when no address id is
        // chosen or the id finds no address. Without it, zipWith below would complete empty and no
        // order would be created at all.
        var shippingAddress = Mono.justOrEmpty(checkoutContext.getSelectedAddressId())
            .flatMap(userAddressRepository::findById)
            .map(OrderShippingAddress::from)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty());
        // collectMap keys the loaded variants by id. An id the repository does not find is simply
        // absent from the map, and it surfaces as an error only when its item is built.
        return productVariantRepository.findAllById(variantIds)
            .collectMap(ProductVariant::getId)
            .zipWith(shippingAddress)
            .flatMap(tuple -> {
                var variantMap = tuple.getT1();
                // The order starts OPEN, payment PENDING and UNFULFILLED. Its total is the payable
                // amount the checkout already calculated, not a sum of the item lines. A missing
                // address is stored as null.
                var order = Order.builder()
                    .orderCode(idGenerator.generateId().toString().replace("-", ""))
                    .customerId(customerId)
                    .salesChannelId(checkoutContext.getSalesChannelId())
                    .status(Order.OrderStatus.OPEN)
                    .paymentStatus(Order.OrderPaymentStatus.PENDING)
                    .fulfillmentStatus(OrderFulfillmentStatus.UNFULFILLED)
                    .totalAmount(checkoutContext.getCalculateResult().getPayableAmount())
                    .shippingAddress(tuple.getT2().orElse(null))
                    .customerNotes(checkoutContext.getCustomerNotes())
                    .build();
                // The order is saved first because every item needs the saved order's id.
                // concatMap then saves the items one after another, and the result pairs the saved
                // order with the saved items.
                return orderRepository.save(order)
                    .flatMap(saved -> Flux.fromIterable(checkoutContext.getItems())
                        .map(item -> {
                            var variant = variantMap.get(item.getProductVariantId());
                            // The throw inside map becomes an error signal that ends the item
                            // Flux. By this point the order row has already been written within
                            // this flow.
                            if (variant == null) {
                                throw new ServerWebInputException("The product variant with id "
                                    + item.getProductVariantId() + " does not exist.");
                            }
                            // The title and a snapshot are taken from the stored variant. Quantity
                            // and price come from the verified checkout item, not from the
                            // variant.
                            return OrderItem.builder()
                                .orderId(saved.getId())
                                .productVariantId(variant.getId())
                                .itemTitle(variant.getTitle())
                                .quantity(item.getQuantity())
                                .price(item.getPrice())
                                .productVariantSnapshot(ProductVariantSnapshot.from(variant))
                                .build();
                        })
                        .concatMap(orderItemRepository::save)
                        .collectList()
                        .map(items -> new OrderCreateResult(OrderResponse.from(saved, items))));
            });
    }

    @Override
    public Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode) {
        // Matching the code with the customer id means another customer's order code is reported
        // as not found, never returned.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException("Order not found: " + orderCode)))
            .flatMap(this::toResponse);
    }

    @Override
    public Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId, OrderUcQuery query,
        Pageable pageable) {
        // The customer filter always applies, and the payment status filter applies only when the
        // query supplies one. The same criteria feed both the page query and the count, so the
        // total describes the same rows as the content.
        var criteria = Criteria.where("customerId").is(customerId);
        if (query.paymentStatus() != null) {
            criteria = criteria.and("paymentStatus").is(query.paymentStatus());
        }
        // Query.with(pageable) applies the offset, the limit and the pageable's sort. Each order's
        // items are then loaded one order at a time through concatMap, which keeps the page's
        // order.
        var orders = template.select(Order.class)
            .matching(Query.query(criteria).with(pageable))
            .all()
            .concatMap(this::toResponse)
            .collectList();
        // The count query has no paging, so it gives the total across all pages, and PageImpl
        // derives the page count from it. For example, 25 matching orders with size 10 give three
        // pages, and the last one holds 5.
        return orders.zipWith(template.count(Query.query(criteria), Order.class),
            (content, total) -> new PageImpl<>(content, pageable, total));
    }

    @Override
    public Mono<Void> markOrderAsReceived(Long customerId, String orderCode) {
        // The third argument to updateFulfillmentStatus is the status the row must currently have,
        // so only a FULFILLED order moves to RECEIVED. A zero row count, for example for an
        // UNFULFILLED order, is filtered out and turned into a bad-input error instead of silent
        // success.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException("Order not found: " + orderCode)))
            .flatMap(order -> orderRepository.updateFulfillmentStatus(order.getId(),
                OrderFulfillmentStatus.RECEIVED, OrderFulfillmentStatus.FULFILLED))
            .filter(affectedRows -> affectedRows > 0)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Only a fulfilled order can be marked as received.")))
            .then();
    }

    /**
     * Shared by the single read and the paged read. An order with no items still produces a
     * response with an empty list, because collectList emits even when the Flux is empty.
     */
    private Mono<OrderResponse> toResponse(Order order) {
        return orderItemRepository.findAllByOrderId(order.getId())
            .collectList()
            .map(items -> OrderResponse.from(order, items));
    }
}
