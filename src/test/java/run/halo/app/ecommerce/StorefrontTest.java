/*
 * Drives the shop's storefront pages and form posts over HTTP through the running application.
 * Where the submit route refuses requests while the licence is not active, the test calls
 * CheckoutService and OrderService directly. Form posts go through postForm, which can sign in a
 * user and send back the SESSION cookie that the prepare step sets, so a prepared checkout can be
 * opened on the next request. Accepted posts answer with a 302 redirect. Refused posts answer with
 * 400 and a JSON body whose message names the problem. Order creation and the price rules are
 * checked through the services, using checkout contexts built inside the test.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.mock.web.server.MockWebSession;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CheckoutService;

/**
 * Jobs 1 to 7: the cart, checkout and their pages, as a shopper uses them.
 */
class StorefrontTest extends ShopTestSupport {

    @Autowired
    CartItemRepository cartItems;

    @Autowired
    OrderItemRepository orderItems;

    @Autowired
    UserAddressRepository addresses;

    /**
     * Either user or session may be null to send an anonymous or session-less request. The form
     * must already be URL-encoded.
     */
    private WebTestClient.ResponseSpec postForm(String path, String user, String session,
        String form) {
        var request = client.post().uri(path).contentType(MediaType.APPLICATION_FORM_URLENCODED);
        if (user != null) {
            request.headers(as(user));
        }
        if (session != null) {
            request.cookie("SESSION", session);
        }
        return request.bodyValue(form).exchange();
    }

    /**
     * Fails unless the status is 200, and returns the rendered page as a string.
     */
    private String bodyOf(WebTestClient.ResponseSpec response) {
        return response.expectStatus().isOk().expectBody(String.class).returnResult()
            .getResponseBody();
    }

    @Test
    void cartPageListsTheItemsAddedByTheSignedInCustomer() {
        var variant = published("10.00");
        // An anonymous request sees an empty cart before anything is added.
        assertThat(bodyOf(client.get().uri("/shop/cart").exchange())).contains("Your cart is empty");

        // Adding the same variant twice, 2 and then 1, must merge into one row of quantity 3
        // rather than two rows. Each add redirects back to the cart.
        for (var quantity : List.of(2, 1)) {
            postForm("/shop/cart", "bob", null,
                "productVariantId=" + variant.getId() + "&quantity=" + quantity)
                .expectStatus().isFound().expectHeader().location("/shop/cart");
        }

        // The rows are filtered to this variant because bob's cart can hold rows left by other
        // tests.
        var rows = cartItems.findAllByCustomerId(customerId("bob")).collectList().block()
            .stream().filter(row -> row.getProductVariantId().equals(variant.getId())).toList();
        assertThat(rows).singleElement().extracting(CartItem::getQuantity).isEqualTo(3);
        assertThat(bodyOf(client.get().uri("/shop/cart").headers(as("bob")).exchange()))
            .contains(variant.getTitle(), "<td>3</td>");
    }

    @Test
    void addToCartRefusesInvalidFormsAndUnpublishedVariants() {
        var draft = variant("5.00", null, null, ProductVariantStatus.DRAFT);
        // Quantity 0 is refused with a message naming quantity, whatever variant has id 1.
        postForm("/shop/cart", "bob", null, "productVariantId=1&quantity=0")
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message").value(m -> assertThat((String) m).contains("quantity"));
        // A form without productVariantId is refused with a message naming that field.
        postForm("/shop/cart", "bob", null, "quantity=1")
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message")
            .value(m -> assertThat((String) m).contains("productVariantId"));
        // A DRAFT variant exists but is not for sale, so it is refused as not available.
        postForm("/shop/cart", "bob", null, "productVariantId=" + draft.getId() + "&quantity=1")
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message")
            .value(m -> assertThat((String) m).contains("not available"));
    }

    @Test
    void cartCheckoutIsPreparedAndItsPageShowsTotalsAndPaymentMethods() {
        // Worked totals: 3 × 10.00 = 30.00 sale total, and 3 × 12.00 = 36.00 original total. The
        // discount is 36.00 − 30.00 = 6.00, and shipping is 5.00. The payable amount is 30.00 +
        // 5.00 = 35.00. The page must show each of these in a dd cell.
        var variant = variant("10.00", "12.00", null, ProductVariantStatus.PUBLISHED);
        var rate = shippingRate("5.00");
        var method = offeredPaymentMethod();
        postForm("/shop/cart", "alice", null,
            "productVariantId=" + variant.getId() + "&quantity=3").expectStatus().isFound();
        var row = cartItems.findByCustomerIdAndProductVariantId(customerId("alice"),
            variant.getId()).block();

        // Prepare takes the cart row id and the chosen rate under items[0] keys and redirects to
        // the checkout page. The prepared checkout is tied to the web session, so the SESSION
        // cookie must be sent back to open it.
        var prepared = postForm("/shop/checkout/prepare", "alice", null,
            "source=CART&items[0].cartItemId=" + row.getId()
                + "&items[0].selectedShippingRateId=" + rate.getId())
            .expectStatus().isFound().returnResult(Void.class);
        var location = prepared.getResponseHeaders().getLocation().toString();
        var session = prepared.getResponseCookies().getFirst("SESSION").getValue();
        assertThat(location).startsWith("/shop/checkout/");

        var page = bodyOf(client.get().uri(location).headers(as("alice"))
            .cookie("SESSION", session).exchange());
        assertThat(page).contains("<dd>30.00</dd>", "<dd>36.00</dd>", "<dd>6.00</dd>",
            "<dd>5.00</dd>", "<dd>35.00</dd>", method.getName(), "/submit");
        // A checkout id that does not match the session's checkout sends the shopper back to the
        // cart.
        client.get().uri("/shop/checkout/another").cookie("SESSION", session).exchange()
            .expectStatus().isFound().expectHeader().location("/shop/cart");
    }

    @Test
    void buyNowWorksForGuestsAndPrepareRefusesBadInput() {
        // Stock 1 with tracking on, so a quantity of 2 is more than the stock.
        var tracked = variant("8.00", null, 1, ProductVariantStatus.PUBLISHED);
        var draft = variant("5.00", null, null, ProductVariantStatus.DRAFT);
        // Makes sure the localhost channel exists, because prepare resolves the channel from the
        // request host.
        channel();
        // A guest may buy now without signing in.
        postForm("/shop/checkout/prepare", null, null,
            "source=BUY_NOW&items[0].productVariantId=" + tracked.getId() + "&items[0].quantity=1")
            .expectStatus().isFound();

        // Each refused form must give 400 with no Set-Cookie header. A cart checkout without a
        // signed-in user fails because there is no customer id. A buy-now item without
        // productVariantId is refused with a message naming that field.
        var refused = java.util.Map.of(
            "source=BUY_NOW&items[0].productVariantId=" + draft.getId() + "&items[0].quantity=1",
            "not available",
            "source=BUY_NOW&items[0].productVariantId=" + tracked.getId() + "&items[0].quantity=2",
            "enough stock",
            "source=CART&items[0].cartItemId=1", "Customer id must be provided",
            "source=BUY_NOW&items[0].quantity=1", "productVariantId");
        refused.forEach((form, message) -> postForm("/shop/checkout/prepare", null, null, form)
            .expectStatus().isBadRequest().expectHeader().doesNotExist("Set-Cookie")
            .expectBody().jsonPath("$.message").value(m -> assertThat((String) m).contains(message)));
        // A cart row saved straight to the repository can point at a draft variant. Prepare must
        // still refuse that row when the cart is checked out.
        var draftRow = cartItems.save(CartItem.builder().customerId(customerId("alice"))
            .productVariantId(draft.getId()).quantity(1).build()).block();
        postForm("/shop/checkout/prepare", "alice", null,
            "source=CART&items[0].cartItemId=" + draftRow.getId())
            .expectStatus().isBadRequest().expectBody().jsonPath("$.message")
            .value(m -> assertThat((String) m).contains("not available"));

        // Host unknown.example matches no sales channel, so even a valid buy-now form is refused.
        client.post().uri("/shop/checkout/prepare").header("Host", "unknown.example")
            .contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .bodyValue("source=BUY_NOW&items[0].productVariantId=" + tracked.getId()
                + "&items[0].quantity=1")
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message")
            .value(m -> assertThat((String) m).contains("sales channel"));
    }

    @Test
    void submitIsRefusedWhileTheLicenceIsNotActive() {
        // The checkout id does not matter here. The response must carry the licence message below.
        postForm("/shop/checkout/any/submit", "alice", null, "customerNotes=hi")
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.message")
            .value(m -> assertThat((String) m).contains("授权未激活"));
    }

    @Test
    void createOrderAndCleanUpBehindTheLicenceGate() {
        var variant = variant("10.00", "12.00", null, ProductVariantStatus.PUBLISHED);
        var customerId = customerId("alice");
        var row = cartItems.save(CartItem.builder().customerId(customerId)
            .productVariantId(variant.getId()).quantity(2).build()).block();
        var address = addresses.save(UserAddress.builder().customerId(customerId)
            .firstName("Ann").lastName("Lee").contactPhone("1").provinceCode("P").cityCode("C")
            .districtCode("D").streetAddress("1 Main St").postalCode("100").isDefault(false)
            .build()).block();
        // Builds the context as prepare would for a one-row cart checkout with a saved address,
        // whose fields are copied onto the order.
        var context = checkoutService.createContext(customerId, new PrepareCheckoutRequest(
            CheckoutSource.CART, List.of(new CheckoutItemPayload(null, null, row.getId(), null)),
            address.getId())).block();
        context.setSalesChannelId(channel().getId());
        context.setCustomerNotes("Leave at the door");

        // No shipping rate was chosen, so the total is the item sum alone: 2 × 10.00 = 20.00.
        var created = orderService.createOrder(customerId, context).block().order();
        var order = orders.findByOrderCode(created.orderCode()).block();
        assertThat(order.getStatus()).isEqualTo(Order.OrderStatus.OPEN);
        assertThat(order.getPaymentStatus()).isEqualTo(Order.OrderPaymentStatus.PENDING);
        assertThat(order.getTotalAmount()).isEqualByComparingTo("20.00");
        assertThat(order.getCustomerNotes()).isEqualTo("Leave at the door");
        assertThat(order.getSalesChannelId()).isEqualTo(channel().getId());
        assertThat(order.getShippingAddress().streetAddress()).isEqualTo("1 Main St");
        var item = orderItems.findAllByOrderId(order.getId()).single().block();
        assertThat(item.getItemTitle()).isEqualTo(variant.getTitle());
        assertThat(item.getQuantity()).isEqualTo(2);
        // The snapshot keeps the variant's original price, 12.00, as it was when the order was
        // made.
        assertThat(item.getProductVariantSnapshot().originalPrice()).isEqualByComparingTo("12.00");

        // cleanUpContext works on a web exchange whose session holds the context, so a mock
        // session is filled by hand.
        var session = new MockWebSession();
        session.getAttributes().put(CheckoutService.CHECKOUT_CONTEXT_SESSION_KEY, context);
        var exchange = MockServerWebExchange.builder(MockServerHttpRequest.get("/"))
            .session(session).build();
        checkoutService.cleanUpContext(exchange, context).block();
        assertThat(session.getAttributes()).doesNotContainKey(
            CheckoutService.CHECKOUT_CONTEXT_SESSION_KEY);
        // The clean-up also deletes the cart row the order was made from.
        assertThat(cartItems.existsById(row.getId()).block()).isFalse();
    }

    @Test
    void successAndPaymentsPagesRender() {
        // Both pages render for anonymous visitors, and the payments page shows the order code
        // taken from the path.
        assertThat(bodyOf(client.get().uri("/shop/checkout/success").exchange()))
            .contains("your order is placed");
        assertThat(bodyOf(client.get().uri("/shop/order/X-1/payments").exchange()))
            .contains("X-1");
    }

    @Test
    void calculateAppliesThePriceAndShippingRules() {
        var rate = shippingRate("5.00");
        var items = List.of(
            // no original price: no discount
            item(1L, "8.00", null, 3, rate.getId()),
            // a sale price above the original gives a negative discount
            item(2L, "10.00", "9.00", 1, rate.getId()),
            // a zero original price falls back to the sale price
            item(3L, "4.00", "0", 2, null));
        // Only the items are set. The variant map is empty because the verified items carry their
        // own prices.
        var context = CheckoutContext.builder().items(items).build();

        CalculateResult result = checkoutService.calculate(
            CheckoutService.CheckoutCalculateContext.builder()
                .checkoutContext(context).productVariantMap(java.util.Map.of()).build()).block();

        // Discount comes from the original price minus the sale price. Item 1 has no original
        // price, so its discount is 0. Item 2 gives 9.00 − 10.00 = −1. Item 3 falls back to the
        // sale price, so its discount is 0.
        assertThat(result.getItemDetails()).extracting(CalculateResult.ItemPriceDetail::discountAmount)
            .usingElementComparator(BigDecimal::compareTo)
            .containsExactly(new BigDecimal("0"), new BigDecimal("-1"), new BigDecimal("0"));
        // the rate selected by two items is charged once
        assertThat(result.getShippingFeeAmount()).isEqualByComparingTo("5.00");
        // Sale total is 3 × 8.00 + 1 × 10.00 + 2 × 4.00 = 42.00. The payable amount is that total
        // plus the one shipping fee, 42.00 + 5.00 = 47.00.
        assertThat(result.getSaleTotalAmount()).isEqualByComparingTo("42.00");
        assertThat(result.getTotalDiscountAmount()).isEqualByComparingTo("-1");
        assertThat(result.getPayableAmount()).isEqualByComparingTo("47.00");

        // No saved rate has id Long.MAX_VALUE, so calculate refuses the item as bad input.
        var unknownRate = CheckoutContext.builder()
            .items(List.of(item(1L, "1.00", null, 1, Long.MAX_VALUE))).build();
        org.assertj.core.api.Assertions.assertThatThrownBy(() -> checkoutService.calculate(
                CheckoutService.CheckoutCalculateContext.builder()
                    .checkoutContext(unknownRate).productVariantMap(java.util.Map.of()).build())
                .block())
            .isInstanceOf(ServerWebInputException.class);
    }

    /**
     * Builds an already verified item directly, with no lookup of a stored variant. A null
     * original price stays null.
     */
    private static VerifiedCheckoutItem item(Long variantId, String price, String originalPrice,
        int quantity, Long rateId) {
        return VerifiedCheckoutItem.builder().productVariantId(variantId)
            .price(new BigDecimal(price))
            .originalPrice(originalPrice == null ? null : new BigDecimal(originalPrice))
            .quantity(quantity).selectedShippingRateId(rateId).build();
    }

}
