/*
 * Drives the customer API with WebTestClient as signed-in users, on top of the order, product and
 * payment method helpers of ShopTestSupport. Tests place orders, then move payment along through
 * the initiate-payment route, outcomes set on the gateway bean, and either the callback route or
 * the sync route. Results are checked through the HTTP responses and by reading sessions and
 * orders straight from repositories. Each test places its own orders, so order codes and session
 * codes differ from test to test.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;
import run.halo.app.ecommerce.payment.StandInPaymentProvider;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;

/**
 * Jobs 8 to 18: the customer API of signed-in users and the payment gateway's callback.
 */
class CustomerApiTest extends ShopTestSupport {

    /**
     * The tests set a session's outcome on this provider bean with markPaid or markAuthorized
     * before triggering a callback or a sync.
     */
    @Autowired
    StandInPaymentProvider gateway;

    @Autowired
    PaymentSessionRepository sessions;

    @Autowired
    FulfillmentRepository fulfillments;

    @Autowired
    FulfillmentItemRepository fulfillmentItems;

    @Autowired
    OrderItemRepository orderItems;

    /**
     * Sends a GET to a path under UC with the headers from as(user). Callers chain their status
     * and body checks on the returned spec.
     */
    private WebTestClient.ResponseSpec get(String user, String path) {
        return client.get().uri(UC + path).headers(as(user)).exchange();
    }

    private WebTestClient.ResponseSpec post(String user, String path, Object body) {
        return client.post().uri(UC + path).headers(as(user))
            .contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
    }

    /**
     * Posts as alice, so it only fits orders that alice placed. It asserts 200 and returns the
     * sessionCode field of the JSON response.
     */
    private String initiate(Order order, PaymentMethod method) {
        return (String) post("alice", "/orders/" + order.getOrderCode() + "/initiate-payment",
            Map.of("paymentMethodId", method.getId()))
            .expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody().get("sessionCode");
    }

    /**
     * The callback route is outside UC and carries no user headers or body. The outcome it records
     * is whatever was set on gateway for that session code.
     */
    private WebTestClient.ResponseSpec callback(String sessionCode) {
        return client.post()
            .uri("/apis/api.ecommerce.halo.run/v1alpha1/payment-sessions/" + sessionCode
                + "/callback")
            .exchange();
    }

    /**
     * Covers scoping, newest-first order, paging and filtering of the order list. first is moved
     * to AUTHORIZING so that the payment status filter has exactly one of alice's two orders to
     * match.
     */
    @Test
    @SuppressWarnings("unchecked")
    void ordersListOnlyTheCustomersOwnNewestFirstPagedAndFiltered() {
        var variant = published("10.00");
        var first = placeOrder("alice", variant, 1);
        var second = placeOrder("alice", variant, 2);
        var bobs = placeOrder("bob", variant, 1);
        // The arguments are the new status and then the status the row must currently have, so
        // this moves first from PENDING to AUTHORIZING.
        orders.updatePaymentStatus(first.getId(), OrderPaymentStatus.AUTHORIZING,
            OrderPaymentStatus.PENDING).block();

        // With no user headers the list answers 401. With size=1, second is the only entry, which
        // shows that the newer order comes first. size=1000 is accepted and lists both of alice's
        // orders but not bob's.
        client.get().uri(UC + "/orders").exchange().expectStatus().isUnauthorized();
        get("alice", "/orders?page=0&size=1").expectStatus().isOk().expectBody()
            .jsonPath("$.content.length()").isEqualTo(1)
            .jsonPath("$.content[0].orderCode").isEqualTo(second.getOrderCode());
        get("alice", "/orders?size=1000").expectBody()
            .jsonPath("$.content[*].orderCode").value(codes -> assertThat((List<Object>) codes)
                .contains(first.getOrderCode(), second.getOrderCode())
                .doesNotContain(bobs.getOrderCode()));
        get("alice", "/orders?paymentStatus=AUTHORIZING&size=1000").expectBody()
            .jsonPath("$.content[*].orderCode").value(codes -> assertThat((List<Object>) codes)
                .contains(first.getOrderCode()).doesNotContain(second.getOrderCode()));
    }

    /**
     * The total of 30.0 is 3 times 10.00, and the first item carries the quantity 3.
     */
    @Test
    void anOrderReadsAsMissingForAnotherCustomer() {
        var order = placeOrder("alice", published("10.00"), 3);
        get("alice", "/orders/" + order.getOrderCode()).expectStatus().isOk().expectBody()
            .jsonPath("$.paymentStatus").isEqualTo("PENDING")
            .jsonPath("$.totalAmount").isEqualTo(30.0)
            .jsonPath("$.items[0].quantity").isEqualTo(3);
        // For bob, the order itself and each of its sub-routes answer 4xx without including the
        // order code, whether he asks for details, fulfillments, sessions or payment methods.
        for (var path : List.of("", "/fulfillments", "/payment-sessions", "/payment-methods")) {
            get("bob", "/orders/" + order.getOrderCode() + path)
                .expectStatus().is4xxClientError()
                .expectBody().jsonPath("$.orderCode").doesNotExist();
        }
    }

    /**
     * Payment methods are listed while payment is PENDING. Once the order is marked paid directly
     * through the repository, without any session, the same route answers 400.
     */
    @Test
    void paymentMethodsAreOfferedWhilePaymentIsPending() {
        var method = offeredPaymentMethod();
        var order = placeOrder("alice", published("10.00"), 1);
        get("alice", "/orders/" + order.getOrderCode() + "/payment-methods")
            .expectStatus().isOk().expectBody()
            .jsonPath("$[?(@.id == " + method.getId() + ")].name").isEqualTo("Pay");
        orders.tryToMarkOrderAsPaid(order.getId(), java.time.Instant.now()).block();
        get("alice", "/orders/" + order.getOrderCode() + "/payment-methods")
            .expectStatus().isBadRequest();
    }

    @Test
    void initiatePaymentStartsAndReusesOnePendingSession() {
        var method = offeredPaymentMethod();
        var order = placeOrder("alice", published("12.50"), 2);
        // The supplied return URL keeps its path, but its origin becomes the local test server, so
        // the returned URL starts with the test server's localhost address and ends in /done. The
        // amount of 25.0 is 2 times 12.50.
        post("alice", "/orders/" + order.getOrderCode() + "/initiate-payment",
            Map.of("paymentMethodId", method.getId(), "returnUrl", "https://evil.example/done"))
            .expectStatus().isOk().expectBody()
            .jsonPath("$.payload.amount").isEqualTo(25.0)
            .jsonPath("$.payload.returnUrl").value(url -> assertThat((String) url)
                .startsWith("http://localhost:").endsWith("/done"))
            .jsonPath("$.paymentProvider").isEqualTo("ALIPAY")
            .jsonPath("$.paymentScene").isEqualTo(method.getScene());
        // A second initiate for the same order and method still returns a session code while the
        // stored count stays at one, so the pending session is reused rather than duplicated.
        var sessionCode = initiate(order, method);
        assertThat(sessions.findAllByOrderId(order.getId()).count().block()).isEqualTo(1);
        assertThat(sessionCode).isNotBlank();

        // An empty body is rejected with 400, and the error message names the missing
        // paymentMethodId.
        post("alice", "/orders/" + order.getOrderCode() + "/initiate-payment", Map.of())
            .expectStatus().isBadRequest().expectBody().jsonPath("$.message")
            .value(m -> assertThat((String) m).contains("paymentMethodId"));
    }

    @Test
    void sessionDetailsStatusAndSyncWhileUnpaid() {
        var method = offeredPaymentMethod();
        var order = placeOrder("alice", published("10.00"), 1);
        // The session details join back to the order code and the payment method's name. The
        // status route returns the bare enum as a JSON string.
        var code = initiate(order, method);

        get("alice", "/payment-sessions/" + code).expectStatus().isOk().expectBody()
            .jsonPath("$.orderCode").isEqualTo(order.getOrderCode())
            .jsonPath("$.paymentMethodName").isEqualTo("Pay");
        get("alice", "/payment-sessions/" + code + "/status").expectBody(String.class)
            .isEqualTo("\"PENDING\"");
        // With no outcome set on gateway, sync answers 204 and the callback answers 200, yet the
        // session stays PENDING.
        post("alice", "/payment-sessions/" + code + "/sync", Map.of())
            .expectStatus().isNoContent();
        callback(code).expectStatus().isOk();
        assertThat(sessions.findBySessionCode(code).block().getStatus())
            .isEqualTo(PaymentSessionStatus.PENDING);
        get("alice", "/payment-sessions/unknown").expectStatus().isNotFound();
        post("alice", "/payment-sessions/unknown/sync", Map.of()).expectStatus().isBadRequest();
        callback("unknown").expectStatus().isNotFound();
    }

    @Test
    void paidCallbackMovesTheSessionAndTheOrderToPaid() {
        var method = offeredPaymentMethod();
        var order = placeOrder("alice", published("10.00"), 1);
        var code = initiate(order, method);
        // markPaid makes the gateway report a success carrying this trade number. The callback
        // then stores the trade number on the session, marks it SUCCESS, and marks the order PAID
        // with a paid time.
        gateway.markPaid(code, "trade-" + code);

        callback(code).expectStatus().isOk();

        var paid = orders.findById(order.getId()).block();
        assertThat(paid.getPaymentStatus()).isEqualTo(OrderPaymentStatus.PAID);
        assertThat(paid.getPaidAt()).isNotNull();
        get("alice", "/orders/" + order.getOrderCode() + "/payment-sessions").expectBody()
            .jsonPath("$[0].sessionCode").isEqualTo(code)
            .jsonPath("$[0].status").isEqualTo("SUCCESS");
        assertThat(sessions.findBySessionCode(code).block().getGatewayTradeNo())
            .isEqualTo("trade-" + code);
        // a successful session is no longer eligible for syncing
        post("alice", "/payment-sessions/" + code + "/sync", Map.of())
            .expectStatus().isBadRequest();
    }

    @Test
    void authorizedCallbackMovesTheOrderToAuthorizing() {
        var method = offeredPaymentMethod();
        var order = placeOrder("alice", published("10.00"), 1);
        var code = initiate(order, method);
        // An authorization rather than a payment leaves the order in AUTHORIZING and the session
        // in AUTHORIZED.
        gateway.markAuthorized(code, "auth-" + code);

        callback(code).expectStatus().isOk();

        assertThat(orders.findById(order.getId()).block().getPaymentStatus())
            .isEqualTo(OrderPaymentStatus.AUTHORIZING);
        assertThat(sessions.findBySessionCode(code).block().getStatus())
            .isEqualTo(PaymentSessionStatus.AUTHORIZED);
    }

    @Test
    void syncMovesAPaidSessionAndAPaidOrderKeepsALateSessionUnsaved() {
        var method = offeredPaymentMethod();
        var order = placeOrder("alice", published("10.00"), 1);
        var code = initiate(order, method);
        gateway.markPaid(code, "sync-" + code);

        // Sync picks up the same paid outcome that a callback would, so the order becomes PAID
        // without any callback being sent.
        post("alice", "/payment-sessions/" + code + "/sync", Map.of())
            .expectStatus().isNoContent();
        assertThat(orders.findById(order.getId()).block().getPaymentStatus())
            .isEqualTo(OrderPaymentStatus.PAID);

        // an order paid already keeps its session unsaved: the order's move is the guard
        var other = placeOrder("alice", published("10.00"), 1);
        var otherCode = initiate(other, method);
        orders.tryToMarkOrderAsPaid(other.getId(), java.time.Instant.now()).block();
        gateway.markPaid(otherCode, "late-" + otherCode);
        // The callback still answers 200 even though the session is left as it was.
        callback(otherCode).expectStatus().isOk();
        assertThat(sessions.findBySessionCode(otherCode).block().getStatus())
            .isEqualTo(PaymentSessionStatus.PENDING);
    }

    @Test
    void fulfillmentsListAndMarkAsReceived() {
        var order = placeOrder("alice", published("10.00"), 1);
        var orderItem = orderItems.findAllByOrderId(order.getId()).blockFirst();
        // The fulfillment and its single item are written directly through repositories. The list
        // route then returns its provider and the item's delivery payload content.
        var fulfillment = fulfillments.save(Fulfillment.builder().orderId(order.getId())
            .provider(FulfillmentProvider.MANUAL).build()).block();
        fulfillmentItems.save(FulfillmentItem.builder().fulfillmentId(fulfillment.getId())
            .orderItemId(orderItem.getId()).quantity(1)
            .payload(new FulfillmentItem.DeliveryPayload("code-42")).build()).block();

        get("alice", "/orders/" + order.getOrderCode() + "/fulfillments").expectBody()
            .jsonPath("$[0].provider").isEqualTo("MANUAL")
            .jsonPath("$[0].items[0].payload.content").isEqualTo("code-42");

        // While the order is UNFULFILLED, marking it received answers 400. After the repository
        // moves it to FULFILLED, the same call answers 204 and the stored status reads RECEIVED.
        post("alice", "/orders/" + order.getOrderCode() + "/mark-as-received", Map.of())
            .expectStatus().isBadRequest();
        orders.updateFulfillmentStatus(order.getId(), OrderFulfillmentStatus.FULFILLED,
            OrderFulfillmentStatus.UNFULFILLED).block();
        post("alice", "/orders/" + order.getOrderCode() + "/mark-as-received", Map.of())
            .expectStatus().isNoContent();
        assertThat(orders.findById(order.getId()).block().getFulfillmentStatus())
            .isEqualTo(OrderFulfillmentStatus.RECEIVED);
    }
}
