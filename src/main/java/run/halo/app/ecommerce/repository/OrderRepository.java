package run.halo.app.ecommerce.repository;

import java.time.Instant;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;

/**
 * Spring Data R2DBC repository for orders. Derived finders build their queries from method names,
 * and the annotated updates enforce state transitions in the database's WHERE clause.
 */
@Repository
public interface OrderRepository extends R2dbcRepository<Order, Long> {

    /**
     * Looks up by order code alone with no customer filter. Use the customer-scoped variants when
     * the caller must own the order.
     */
    Mono<Order> findByOrderCode(String orderCode);

    /**
     * Returns empty when the code exists but belongs to another customer, so ownership checks and
     * lookups happen in one query.
     */
    Mono<Order> findByOrderCodeAndCustomerId(String orderCode, Long customerId);

    /**
     * Emits false rather than empty when no row matches, so it can drive a conditional without
     * defaultIfEmpty.
     */
    Mono<Boolean> existsByOrderCodeAndCustomerId(String orderCode, Long customerId);

    /**
     * Atomically updates the payment status of an order if it currently matches the previous
     * status.
     *
     * @param orderId The order ID
     * @param status The new payment status
     * @param previousStatus The previous payment status required for update
     * @return Mono containing the number of rows updated (0 or 1)
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = :status WHERE id = :orderId "
        + "AND payment_status = :previousStatus AND status = 'OPEN'")
    Mono<Integer> updatePaymentStatus(Long orderId, Order.OrderPaymentStatus status,
        Order.OrderPaymentStatus previousStatus);

    /**
     * Atomically marks an order as paid if it is currently PENDING and OPEN.
     * This ensures idempotency and prevents multiple 'paid' transitions or race conditions.
     *
     * @param orderId The order ID
     * @param paidAt The payment timestamp
     * @return Mono containing the number of rows updated (0 or 1)
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = 'PAID', paid_at = :paidAt WHERE id = :orderId "
        + "AND payment_status = 'PENDING' AND status = 'OPEN'")
    Mono<Integer> tryToMarkOrderAsPaid(Long orderId, Instant paidAt);

    /**
     * Atomically updates the fulfillment status of an order if it currently
     * matches the previous status.
     *
     * @param orderId The order ID
     * @param status The new fulfillment status
     * @param previousStatus The previous fulfillment status required for update
     * @return Mono containing the number of rows updated (0 or 1)
     */
    @Modifying
    @Query("UPDATE orders SET fulfillment_status = :status WHERE id = :orderId "
        + "AND fulfillment_status = :previousStatus")
    Mono<Integer> updateFulfillmentStatus(Long orderId,
        Order.OrderFulfillmentStatus status,
        Order.OrderFulfillmentStatus previousStatus);
}
