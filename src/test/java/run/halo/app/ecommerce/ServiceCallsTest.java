/*
 * Calls the shop's admin-side services directly rather than over HTTP, and checks their results
 * through return values, repositories and recorded events. @RecordApplicationEvents lets a test
 * take ApplicationEvents as a parameter and inspect what was published during it. Helpers build
 * payment method requests, sessions tied to freshly placed orders, and address requests. Random
 * UUID suffixes keep scenes, hosts, slugs and session codes distinct from one test to the next.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.payment.PaymentConfigChangedEvent;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Jobs 19 to 22: the service calls that the shop's admin side makes, with no route here.
 */
@RecordApplicationEvents
class ServiceCallsTest extends ShopTestSupport {

    @Autowired
    PaymentMethodService paymentMethodService;

    @Autowired
    PaymentSessionService paymentSessionService;

    @Autowired
    PaymentSessionRepository sessions;

    @Autowired
    UserAddressService userAddressService;

    @Autowired
    UserAddressRepository addresses;

    @Autowired
    ProductCategoryRepository categories;

    /**
     * The name has spaces on both sides so tests can see that create trims it. The config holds
     * only merchantId, and the tests show that a blank merchantId fails validation.
     */
    private static PaymentMethodRequest request(PaymentProvider provider, String scene,
        String merchantId, boolean enabled) {
        return PaymentMethodRequest.builder().provider(provider).scene(scene).name(" Card ")
            .config(Map.of("merchantId", merchantId)).enabled(enabled).build();
    }

    /**
     * Reads the HTTP status from a ResponseStatusException. Any other error type fails the cast,
     * which also fails the test.
     */
    private static HttpStatus statusOf(Throwable error) {
        return HttpStatus.valueOf(((ResponseStatusException) error).getStatusCode().value());
    }

    @Test
    void paymentMethodsAreCreatedUpdatedListedAndDeleted(ApplicationEvents events) {
        // A random scene is used because a second create with the same provider, scene and config
        // is rejected as already existing.
        var scene = "scene-" + UUID.randomUUID();
        var created = paymentMethodService.create(
            request(PaymentProvider.ALIPAY, scene, "m-1", true)).block();
        // The name comes back trimmed to Card. A PaymentConfigChangedEvent carrying the created
        // method is among the published events.
        assertThat(created.name()).isEqualTo("Card");
        assertThat(created.providerDisplayName()).isEqualTo("Alipay (stand-in)");
        assertThat(events.stream(PaymentConfigChangedEvent.class))
            .anyMatch(event -> event.getPaymentMethod().getId().equals(created.id()));

        // The update replaces both the config and the enabled flag, and a fresh getById reads back
        // the new merchantId, not the old one.
        var updated = paymentMethodService.update(created.id(),
            request(PaymentProvider.ALIPAY, scene, "m-2", false)).block();
        assertThat(updated.config()).containsEntry("merchantId", "m-2");
        assertThat(updated.enabled()).isFalse();
        assertThat(paymentMethodService.getById(created.id()).block().config())
            .containsEntry("merchantId", "m-2");
        assertThat(paymentMethodService.listAll().map(PaymentMethodResponse::id).collectList()
            .block()).contains(created.id());
        // Exactly one provider is listed, the one every request in this class uses, and
        // getProvider returns the same display name that create reported.
        assertThat(paymentMethodService.listProviders().map(PaymentProviderResponse::provider)
            .collectList().block()).containsExactly(PaymentProvider.ALIPAY);
        assertThat(paymentMethodService.getProvider(PaymentProvider.ALIPAY).block().displayName())
            .isEqualTo("Alipay (stand-in)");

        // The method is linked to a channel before deletion, so the assertions show that delete
        // removes both the method row and that channel's link to it.
        var channel = channel();
        paymentMethodService.configureForSalesChannel(channel.getId(), List.of(created.id()))
            .block();
        paymentMethodService.delete(created.id()).block();
        assertThat(paymentMethods.existsById(created.id()).block()).isFalse();
        assertThat(channelMethods.findAllBySalesChannelId(channel.getId())
            .filter(link -> link.getPaymentMethodId().equals(created.id())).hasElements().block())
            .isFalse();
    }

    @Test
    void paymentMethodCallsRefuseBadInput() {
        var scene = "scene-" + UUID.randomUUID();
        // A blank merchantId fails validation on create and on update, with a message naming the
        // field. The failed update leaves the stored config at m-1.
        assertThatThrownBy(() -> paymentMethodService.create(
            request(PaymentProvider.ALIPAY, scene, " ", true)).block())
            .isInstanceOf(RequestBodyValidationException.class).hasMessageContaining("merchantId");
        var created = paymentMethodService.create(
            request(PaymentProvider.ALIPAY, scene, "m-1", true)).block();
        assertThatThrownBy(() -> paymentMethodService.update(created.id(),
            request(PaymentProvider.ALIPAY, scene, " ", true)).block())
            .isInstanceOf(RequestBodyValidationException.class).hasMessageContaining("merchantId");
        assertThat(paymentMethodService.getById(created.id()).block().config())
            .containsEntry("merchantId", "m-1");
        // Repeating the same arguments is rejected as already existing. A provider without support
        // is refused on create with an Unsupported message, and getProvider reports it as 404.
        assertThatThrownBy(() -> paymentMethodService.create(
            request(PaymentProvider.ALIPAY, scene, "m-1", true)).block())
            .isInstanceOf(ServerWebInputException.class).hasMessageContaining("already exists");
        assertThatThrownBy(() -> paymentMethodService.create(
            request(PaymentProvider.WECHAT_PAY, scene, "m-1", true)).block())
            .isInstanceOf(ServerWebInputException.class).hasMessageContaining("Unsupported");
        assertThatThrownBy(() -> paymentMethodService.getProvider(PaymentProvider.WECHAT_PAY)
            .block()).satisfies(e -> assertThat(statusOf(e)).isEqualTo(HttpStatus.NOT_FOUND));
        // Deleting id Long.MAX_VALUE, or configuring channel Long.MAX_VALUE, gives 404. Linking
        // method Long.MAX_VALUE to an existing channel gives a bad-input error instead.
        assertThatThrownBy(() -> paymentMethodService.delete(Long.MAX_VALUE).block())
            .satisfies(e -> assertThat(statusOf(e)).isEqualTo(HttpStatus.NOT_FOUND));
        assertThatThrownBy(() -> paymentMethodService.configureForSalesChannel(Long.MAX_VALUE,
            List.of()).block())
            .satisfies(e -> assertThat(statusOf(e)).isEqualTo(HttpStatus.NOT_FOUND));
        assertThatThrownBy(() -> paymentMethodService.configureForSalesChannel(
            channel().getId(), List.of(Long.MAX_VALUE)).block())
            .isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void configureForSalesChannelReplacesItsLinksAndListsTheEnabledOnes() {
        // A separate channel with a random host keeps its links apart from those set up by other
        // tests.
        var other = salesChannels.save(SalesChannel.builder().name("Other")
            .host("other-" + UUID.randomUUID()).build()).block();
        var enabled = offeredPaymentMethod();
        var disabled = paymentMethodService.create(request(PaymentProvider.ALIPAY,
            "scene-" + UUID.randomUUID(), "m-1", false)).block();
        var replaced = offeredPaymentMethod();

        // The second configure replaces the first one's links, so replaced drops out. Of the two
        // new links, only the enabled method is listed.
        paymentMethodService.configureForSalesChannel(other.getId(), List.of(replaced.getId()))
            .block();
        paymentMethodService.configureForSalesChannel(other.getId(),
            List.of(enabled.getId(), disabled.id())).block();

        assertThat(paymentMethodService.listBySalesChannel(other.getId())
            .map(PaymentMethodResponse::id).collectList().block())
            .containsExactly(enabled.getId());

        // A list containing an unknown id fails, and the earlier links stay exactly as they were,
        // with no partial replacement.
        assertThatThrownBy(() -> paymentMethodService.configureForSalesChannel(other.getId(),
            List.of(replaced.getId(), Long.MAX_VALUE)).block())
            .isInstanceOf(ServerWebInputException.class);
        assertThat(paymentMethodService.listBySalesChannel(other.getId())
            .map(PaymentMethodResponse::id).collectList().block())
            .containsExactly(enabled.getId());
    }

    /**
     * Places a new order and saves a session for it directly, with the given status and expiry.
     * The session code is random, and the trade number is derived from that code. Each call also
     * asks offeredPaymentMethod for the method id.
     */
    private PaymentSession session(PaymentSessionStatus status, Instant expireAt) {
        var order = placeOrder("alice", published("10.00"), 1);
        var code = UUID.randomUUID().toString();
        return sessions.save(PaymentSession.builder().orderId(order.getId())
            .paymentMethodId(offeredPaymentMethod().getId()).sessionCode(code)
            .gatewayTradeNo("trade-" + code).status(status).amount(new BigDecimal("10.00"))
            .expireAt(expireAt).build()).block();
    }

    @Test
    void paymentSessionsAreListedCancelledAndUpdated() {
        var session = session(PaymentSessionStatus.PENDING, Instant.now().plusSeconds(600));
        assertThat(paymentSessionService.listByOrderId(session.getOrderId())
            .map(PaymentSessionConsoleResponse::sessionCode).collectList().block())
            .containsExactly(session.getSessionCode());

        // A pending session can be cancelled. updateSessionStatus then moves that cancelled
        // session to SUCCESS and sets paidAt, after which cancelling throws IllegalStateException.
        assertThat(paymentSessionService.cancelPaymentSession(session.getSessionCode()).block()
            .getStatus()).isEqualTo(PaymentSessionStatus.CANCELLED);
        var succeeded = paymentSessionService.updateSessionStatus(session.getSessionCode(),
            PaymentSessionStatus.SUCCESS).block();
        assertThat(succeeded.getPaidAt()).isNotNull();
        assertThatThrownBy(() -> paymentSessionService.cancelPaymentSession(
            session.getSessionCode()).block()).isInstanceOf(IllegalStateException.class);
        // An unknown session code makes updateSessionStatus fail with NotFoundException.
        assertThatThrownBy(() -> paymentSessionService.updateSessionStatus("unknown",
            PaymentSessionStatus.FAILED).block()).isInstanceOf(NotFoundException.class);
    }

    @Test
    void paymentSuccessByTradeNumberMarksTheOrderPaid() {
        var session = session(PaymentSessionStatus.PENDING, Instant.now().plusSeconds(600));

        // The session is looked up by the gateway trade number, not by the session code. Both the
        // session and its order end up paid, and the order gets a paid time.
        paymentSessionService.handlePaymentSuccess(session.getGatewayTradeNo()).block();

        assertThat(sessions.findById(session.getId()).block().getStatus())
            .isEqualTo(PaymentSessionStatus.SUCCESS);
        var order = orders.findById(session.getOrderId()).block();
        assertThat(order.getPaymentStatus()).isEqualTo(OrderPaymentStatus.PAID);
        assertThat(order.getPaidAt()).isNotNull();
    }

    @Test
    void cleanExpiredSessionsExpiresOnlyPendingSessionsPastTheirTime() {
        // One minute in the past makes two sessions due. Only the PENDING one becomes EXPIRED, the
        // FAILED one keeps its status, and a session due in ten minutes stays PENDING.
        var past = Instant.now().minus(Duration.ofMinutes(1));
        var expired = session(PaymentSessionStatus.PENDING, past);
        var failed = session(PaymentSessionStatus.FAILED, past);
        var current = session(PaymentSessionStatus.PENDING, Instant.now().plusSeconds(600));

        // The returned count is only checked to be positive, not to be exactly one.
        assertThat(paymentSessionService.cleanExpiredSessions().block()).isPositive();

        assertThat(sessions.findById(expired.getId()).block().getStatus())
            .isEqualTo(PaymentSessionStatus.EXPIRED);
        assertThat(sessions.findById(failed.getId()).block().getStatus())
            .isEqualTo(PaymentSessionStatus.FAILED);
        assertThat(sessions.findById(current.getId()).block().getStatus())
            .isEqualTo(PaymentSessionStatus.PENDING);
    }

    /**
     * Only the street and the default flag vary between calls. The names, phone, region codes and
     * postal code are the same every time.
     */
    private static UserAddressUpsertRequest address(String street, boolean isDefault) {
        return new UserAddressUpsertRequest("Ann", "Lee", "123", "P", "C", "D", street, "100",
            isDefault);
    }

    @Test
    void aCustomerKeepsOneDefaultAddress() {
        var customerId = customerId("bob");
        // Creating a second default address clears the first one's flag. Updating the first back
        // to default then clears the second, which leaves exactly one default, now at 3 Main St.
        var first = userAddressService.create(address("1 Main St", true), customerId).block();
        var second = userAddressService.create(address("2 Main St", true), customerId).block();
        assertThat(addresses.findById(first.getId()).block().getIsDefault()).isFalse();

        userAddressService.update(first.getId(), address("3 Main St", true), customerId).block();

        var saved = addresses.findAllByCustomerIdOrderByUpdatedAtDesc(customerId).collectList()
            .block();
        assertThat(saved).filteredOn(a -> a.getIsDefault()).singleElement()
            .satisfies(a -> assertThat(a.getStreetAddress()).isEqualTo("3 Main St"));
        assertThat(saved).filteredOn(a -> a.getId().equals(second.getId())).singleElement()
            .satisfies(a -> assertThat(a.getIsDefault()).isFalse());
        // Updating bob's address with alice's customer id reads as not found, because the lookup
        // matches the address id and the customer together.
        assertThatThrownBy(() -> userAddressService.update(first.getId(),
            address("4 Main St", false), customerId("alice")).block())
            .isInstanceOf(NotFoundException.class);
    }

    @Test
    void categoriesAreFoundBySlugAndKnowTheirChildren() {
        var slug = "parent-" + UUID.randomUUID();
        var parent = categories.save(ProductCategory.builder().name("Parent").slug(slug).build())
            .block();
        var child = categories.save(ProductCategory.builder().name("Child")
            .slug("child-" + UUID.randomUUID()).parentId(parent.getId()).build()).block();

        // findBySlug returns the saved parent. existsByParentId is true for the parent, which has
        // a child, and false for the child, which has none.
        assertThat(categories.findBySlug(slug).block().getId()).isEqualTo(parent.getId());
        assertThat(categories.existsByParentId(parent.getId()).block()).isTrue();
        assertThat(categories.existsByParentId(child.getId()).block()).isFalse();
    }
}
