/*
 * Converts the OrderShippingAddress record kept on an order to JSON for its column, and back. The
 * PostgreSQL converters pass through the driver's Json wrapper, while the H2 converters read a
 * String and write UTF-8 bytes. Every converter delegates to JsonColumns, so both databases see
 * identical JSON. Jackson matches JSON keys to the record's component names, so renaming a
 * component changes both what is written and which stored rows can be read back into the record.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.OrderShippingAddress;

/**
 * Converts {@link OrderShippingAddress} to and from its JSON column on PostgreSQL and on H2.
 */
final class OrderShippingAddressConverters {

    private OrderShippingAddressConverters() {
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, OrderShippingAddress> {
        INSTANCE;

        @Override
        public OrderShippingAddress convert(Json source) {
            return JsonColumns.read(source.asString(), OrderShippingAddress.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<OrderShippingAddress, Json> {
        INSTANCE;

        @Override
        public Json convert(OrderShippingAddress source) {
            return Json.of(JsonColumns.write(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, OrderShippingAddress> {
        INSTANCE;

        @Override
        public OrderShippingAddress convert(String source) {
            return JsonColumns.read(source, OrderShippingAddress.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<OrderShippingAddress, byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(OrderShippingAddress source) {
            return JsonColumns.writeBytes(source);
        }
    }
}
