/*
 * Sets up Spring Data R2DBC so that it uses the injected connection factory and a set of custom
 * converters chosen for the database dialect. When Spring asks for custom converters, the code
 * reads the database name from the connection factory's metadata. PostgreSQL gets one family of
 * reading and writing converters, and any other database gets the H2 family. The same factory
 * therefore decides both where connections come from and how the mapped values are converted.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactory;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.r2dbc.config.AbstractR2dbcConfiguration;

@Configuration
class R2dbcConfiguration extends AbstractR2dbcConfiguration {

    private final ConnectionFactory connectionFactory;

    R2dbcConfiguration(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Returns the injected factory instead of building one, so the base configuration and the
     * dialect check below use the same connection source the application context provides.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    public ConnectionFactory connectionFactory() {
        return connectionFactory;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    protected List<Object> getCustomConverters() {
        // The match ignores case, so a metadata name of "PostgreSQL" or "postgresql" picks this
        // branch, while "H2" or any other name falls through to the second list.
        if (connectionFactory.getMetadata().getName().equalsIgnoreCase("postgresql")) {
            // Each of the eight value types has a reading and a writing converter, so a new type
            // needs both of its converters here and its matching pair in the list below.
            return List.of(
                SpecValuesConverters.PostgreSQLReadingConverter.INSTANCE,
                SpecValuesConverters.PostgreSQLWritingConverter.INSTANCE,
                SpecDefinitionConverters.PostgreSQLReadingConverter.INSTANCE,
                SpecDefinitionConverters.PostgreSQLWritingConverter.INSTANCE,
                CustomerTagsConverters.PostgreSQLWritingConverter.INSTANCE,
                CustomerTagsConverters.PostgreSQLReadingConverter.INSTANCE,
                OrderShippingAddressConverters.PostgreSQLWritingConverter.INSTANCE,
                OrderShippingAddressConverters.PostgreSQLReadingConverter.INSTANCE,
                ProductVariantSnapshotConverters.PostgreSQLReadingConverter.INSTANCE,
                ProductVariantSnapshotConverters.PostgreSQLWritingConverter.INSTANCE,
                FulfillmentPayloadConverters.PostgreSQLReadingConverter.INSTANCE,
                FulfillmentPayloadConverters.PostgreSQLWritingConverter.INSTANCE,
                FulfillmentMethodConfigConverters.PostgreSQLReadingConverter.INSTANCE,
                FulfillmentMethodConfigConverters.PostgreSQLWritingConverter.INSTANCE,
                PaymentMethodConfigConverters.PostgreSQLReadingConverter.INSTANCE,
                PaymentMethodConfigConverters.PostgreSQLWritingConverter.INSTANCE
            );
        }
        // This is the fallback for every database name except postgresql, not only for H2.
        return List.of(
            SpecValuesConverters.H2ReadingConverter.INSTANCE,
            SpecValuesConverters.H2WritingConverter.INSTANCE,
            SpecDefinitionConverters.H2ReadingConverter.INSTANCE,
            SpecDefinitionConverters.H2WritingConverter.INSTANCE,
            CustomerTagsConverters.H2WritingConverter.INSTANCE,
            CustomerTagsConverters.H2ReadingConverter.INSTANCE,
            OrderShippingAddressConverters.H2WritingConverter.INSTANCE,
            OrderShippingAddressConverters.H2ReadingConverter.INSTANCE,
            ProductVariantSnapshotConverters.H2ReadingConverter.INSTANCE,
            ProductVariantSnapshotConverters.H2WritingConverter.INSTANCE,
            FulfillmentPayloadConverters.H2ReadingConverter.INSTANCE,
            FulfillmentPayloadConverters.H2WritingConverter.INSTANCE,
            FulfillmentMethodConfigConverters.H2ReadingConverter.INSTANCE,
            FulfillmentMethodConfigConverters.H2WritingConverter.INSTANCE,
            PaymentMethodConfigConverters.H2ReadingConverter.INSTANCE,
            PaymentMethodConfigConverters.H2WritingConverter.INSTANCE
        );
    }

}
