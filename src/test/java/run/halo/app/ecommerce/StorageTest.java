/*
 * Checks, for one database at a time, how the R2DBC layer stores the shop's JSON-valued fields and
 * how the repositories' conditional update queries behave. Subclasses supply the Java type their
 * driver reads a JSON column as. The first test checks that a read converter from that type exists
 * for each JSON value class. The other tests save rows through the repositories and read them
 * back, and they run the status updates that change a row only in the expected current state,
 * checking the row counts those updates return.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.CustomerTags;
import run.halo.app.ecommerce.entity.FulfillmentItem.DeliveryPayload;
import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;
import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.OrderShippingAddress;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;
import run.halo.app.ecommerce.entity.ProductVariantSnapshot;
import run.halo.app.ecommerce.entity.SpecDefinition;
import run.halo.app.ecommerce.entity.SpecValues;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;

/**
 * Job 23: the JSON fields and the given updates on the database that the settings name.
 */
abstract class StorageTest extends ShopTestSupport {

    /**
     * The converters registered with Spring Data R2DBC; hasCustomReadTarget asks them whether a
     * JSON column value can be read into a given value class.
     */
    @Autowired
    R2dbcCustomConversions conversions;

    @Autowired
    CustomerRepository customers;

    @Autowired
    OrderItemRepository orderItems;

    @Autowired
    UserAddressRepository addresses;

    /** The type that the database's driver reads a JSON column as. */
    abstract Class<?> jsonColumnType();

    @Test
    void theDatabasesConvertersAreRegistered() {
        // Eight value classes are stored as JSON. A missing converter for any of them fails the
        // test with that class's name as the description.
        for (var type : List.of(SpecValues.class, SpecDefinition.class, CustomerTags.class,
            OrderShippingAddress.class, ProductVariantSnapshot.class, DeliveryPayload.class,
            FulfillmentMethodConfig.class, PaymentMethodConfig.class)) {
            assertThat(conversions.hasCustomReadTarget(jsonColumnType(), type)).as(type.getName())
                .isTrue();
        }
    }

    @Test
    void jsonFieldsSurviveASaveAndARead() {
        // Each JSON field is written and then read again by id, so equality shows that the
        // conversion works in both directions.
        var specValues = new SpecValues(Map.of("color", "red", "size", "M"));
        var variant = variants.save(ProductVariant.builder().title("Shirt").specValues(specValues)
            .price(new BigDecimal("10.00")).trackInventory(false)
            .status(ProductVariantStatus.PUBLISHED).build()).block();
        assertThat(variants.findById(variant.getId()).block().getSpecValues()).isEqualTo(specValues);

        var tags = new CustomerTags(List.of("vip", "new"));
        var customer = customers.save(Customer.builder().userId("user-" + UUID.randomUUID())
            .tags(tags).build()).block();
        assertThat(customers.findById(customer.getId()).block().getTags()).isEqualTo(tags);

        var method = offeredPaymentMethod();
        assertThat(paymentMethods.findById(method.getId()).block().getConfig().settings())
            .containsEntry("merchantId", "m-1");

        // The address values are arbitrary strings; only their equality after the round trip
        // matters.
        var address = new OrderShippingAddress("Ann", "Lee", "1", "P", "C", "D", "1 Main St",
            "100");
        // placeOrder writes the variant snapshot onto the order item. The address is set
        // afterwards with a plain save of the whole order.
        var order = placeOrder("alice", variant, 2);
        order.setShippingAddress(address);
        orders.save(order).block();
        assertThat(orders.findById(order.getId()).block().getShippingAddress()).isEqualTo(address);
        // single() fails unless the order has exactly one item. The item's snapshot must equal one
        // taken now from the stored variant, which has not changed since the order was placed.
        assertThat(orderItems.findAllByOrderId(order.getId()).single().block()
            .getProductVariantSnapshot())
            .isEqualTo(ProductVariantSnapshot.from(variants.findById(variant.getId()).block()));
    }

    @Test
    void theGivenUpdatesMoveOnlyFromTheExpectedState() {
        var order = placeOrder("alice", published("10.00"), 1);
        // The arguments are the new status, then the expected one. The call asks to set
        // AUTHORIZING only when the order is PAID, but a new order is not yet paid, so 0 rows
        // change.
        assertThat(orders.updatePaymentStatus(order.getId(), OrderPaymentStatus.AUTHORIZING,
            OrderPaymentStatus.PAID).block()).isZero();
        // The first mark-as-paid changes the one unpaid row. The second finds it already paid and
        // changes 0 rows, so marking the order paid twice has no effect on it.
        assertThat(orders.tryToMarkOrderAsPaid(order.getId(), Instant.now()).block()).isOne();
        assertThat(orders.tryToMarkOrderAsPaid(order.getId(), Instant.now()).block()).isZero();
        // FULFILLED is set because the order is still in the expected UNFULFILLED state, giving 1
        // row.
        assertThat(orders.updateFulfillmentStatus(order.getId(), OrderFulfillmentStatus.FULFILLED,
            OrderFulfillmentStatus.UNFULFILLED).block()).isOne();
        var saved = orders.findById(order.getId()).block();
        assertThat(saved.getPaymentStatus()).isEqualTo(OrderPaymentStatus.PAID);
        assertThat(saved.getPaidAt()).isNotNull();
        assertThat(saved.getFulfillmentStatus()).isEqualTo(OrderFulfillmentStatus.FULFILLED);

        var customerId = customerId("bob");
        var address = addresses.save(UserAddress.builder().customerId(customerId).firstName("A")
            .lastName("B").contactPhone("1").provinceCode("P").cityCode("C").districtCode("D")
            .streetAddress("S").postalCode("1").isDefault(true).build()).block();
        // resetDefault clears the default flag on the customer's addresses and returns how many
        // rows it changed. The count is at least 1, for the address saved above, and isPositive
        // also allows any other default rows bob may already have.
        assertThat(addresses.resetDefault(customerId).block()).isPositive();
        assertThat(addresses.findById(address.getId()).block().getIsDefault()).isFalse();
    }
}
