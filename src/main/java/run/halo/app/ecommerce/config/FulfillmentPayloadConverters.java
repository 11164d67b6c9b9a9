/*
 * Stores the DeliveryPayload nested in FulfillmentItem as JSON and reads it back, with a separate
 * read and write converter for PostgreSQL and for H2. PostgreSQL exchanges the driver's Json
 * value. H2 takes a String on read and a UTF-8 byte array on write. The JSON text itself always
 * comes from JsonColumns.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.FulfillmentItem.DeliveryPayload;

/**
 * Converts {@link DeliveryPayload} to and from its JSON column on PostgreSQL and on H2.
 */
final class FulfillmentPayloadConverters {

    private FulfillmentPayloadConverters() {
    }

    /**
     * ReadingConverter marks the column-to-entity direction, so Spring Data uses this converter
     * when it loads a row. A malformed document throws UncheckedIOException from JsonColumns.read.
     */
    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, DeliveryPayload> {
        INSTANCE;

        @Override
        public DeliveryPayload convert(Json source) {
            return JsonColumns.read(source.asString(), DeliveryPayload.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<DeliveryPayload, Json> {
        INSTANCE;

        @Override
        public Json convert(DeliveryPayload source) {
            return Json.of(JsonColumns.write(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, DeliveryPayload> {
        INSTANCE;

        @Override
        public DeliveryPayload convert(String source) {
            return JsonColumns.read(source, DeliveryPayload.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<DeliveryPayload, byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(DeliveryPayload source) {
            return JsonColumns.writeBytes(source);
        }
    }
}
