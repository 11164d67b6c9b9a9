/*
 * Starts the whole application on a random port and gives its tests an HTTP client, the shop's
 * repositories and services, and helpers that save the rows a shop admin would set up. Each helper
 * blocks on its reactive call and returns the saved entity, so tests can use its id right away.
 * channel() finds or creates the localhost sales channel. offeredPaymentMethod() and placeOrder()
 * both go through it, so their rows belong to the channel that the test requests reach.
 */
package run.halo.app.ecommerce;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;
import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.entity.SalesChannelPaymentMethod;
import run.halo.app.ecommerce.entity.ShippingRate;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SalesChannelPaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.repository.ShippingRateRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;

/**
 * The started program, with the rows that the shop's admin side would add.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ShopTestSupport {

    protected static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    protected WebTestClient client;

    @Autowired
    protected ProductVariantRepository variants;

    @Autowired
    protected SalesChannelRepository salesChannels;

    @Autowired
    protected SalesChannelPaymentMethodRepository channelMethods;

    @Autowired
    protected PaymentMethodRepository paymentMethods;

    @Autowired
    protected ShippingRateRepository shippingRates;

    @Autowired
    protected OrderRepository orders;

    @Autowired
    protected CustomerService customerService;

    @Autowired
    protected CheckoutService checkoutService;

    @Autowired
    protected OrderService orderService;

    /**
     * Sets HTTP Basic credentials whose password is the user name plus "-password". For example,
     * as("bob") sends bob with bob-password, so it only signs in users whose password follows that
     * form.
     */
    protected static Consumer<HttpHeaders> as(String user) {
        return headers -> headers.setBasicAuth(user, user + "-password");
    }

    /**
     * Blocks until the customer row for the user is ensured and returns its id, so tests can call
     * it as often as they like for the same user.
     */
    protected Long customerId(String user) {
        return customerService.ensureCustomerByUserId(user).block().getId();
    }

    /** The sales channel of the requests' host, localhost. */
    protected SalesChannel channel() {
        // switchIfEmpty subscribes to the save only when no row has host localhost, so repeated
        // calls reuse one channel. The save Mono is built each time but runs only on that path.
        return salesChannels.findByHost("localhost")
            .switchIfEmpty(salesChannels.save(
                SalesChannel.builder().name("Web").host("localhost").build()))
            .block();
    }

    /**
     * The random title keeps rows made by different tests apart. A null stock leaves inventory
     * untracked. A non-null stock such as 1 turns trackInventory on, so a larger quantity can be
     * refused. A null originalPrice stays null rather than taking the price.
     */
    protected ProductVariant variant(String price, String originalPrice, Integer stock,
        ProductVariantStatus status) {
        return variants.save(ProductVariant.builder()
            .title("Variant " + UUID.randomUUID())
            .price(new BigDecimal(price))
            .originalPrice(originalPrice == null ? null : new BigDecimal(originalPrice))
            .stock(stock)
            .trackInventory(stock != null)
            .status(status)
            .build()).block();
    }

    /**
     * A published, untracked variant with no original price, the plain case that order tests need.
     */
    protected ProductVariant published(String price) {
        return variant(price, null, null, ProductVariantStatus.PUBLISHED);
    }

    protected ShippingRate shippingRate(String fee) {
        // Saves a shipping rate named Standard with the given fee; each call adds a new row.
        return shippingRates.save(ShippingRate.builder().name("Standard")
            .fee(new BigDecimal(fee)).build()).block();
    }

    /** An enabled method of the stand-in gateway, offered by the localhost channel. */
    protected PaymentMethod offeredPaymentMethod() {
        // The random scene keeps each saved method distinct. The merchantId setting gives
        // StorageTest a value to check after the JSON config is read back.
        var method = paymentMethods.save(PaymentMethod.builder()
            .provider(PaymentProvider.ALIPAY)
            .scene("scene-" + UUID.randomUUID())
            .name("Pay")
            .config(PaymentMethodConfig.builder().settings(Map.of("merchantId", "m-1")).build())
            .isEnabled(true)
            .build()).block();
        // Joins the method to the localhost channel through the link table, so the method is
        // listed among that channel's methods.
        channelMethods.save(SalesChannelPaymentMethod.builder()
            .salesChannelId(channel().getId()).paymentMethodId(method.getId()).build()).block();
        return method;
    }

    /** An order of the user, made the way checkout submit makes it. */
    protected Order placeOrder(String user, ProductVariant variant, int quantity) {
        var customerId = customerId(user);
        var request = new PrepareCheckoutRequest(CheckoutSource.BUY_NOW,
            List.of(new CheckoutItemPayload(variant.getId(), quantity, null, null)), null);
        // createContext checks the buy-now item against the stored variant. Its context carries no
        // sales channel, so the localhost one is set before the order is created.
        var context = checkoutService.createContext(customerId, request).block();
        context.setSalesChannelId(channel().getId());
        // The created order is read back by its code so that the caller gets the stored Order
        // entity with its id.
        var code = orderService.createOrder(customerId, context).block().order().orderCode();
        return orders.findByOrderCode(code).block();
    }
}
