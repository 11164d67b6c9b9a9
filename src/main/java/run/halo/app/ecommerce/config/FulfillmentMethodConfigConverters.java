/*
 * Carries FulfillmentMethodConfig between entity and JSON column, with one reader and one writer
 * per database. The PostgreSQL pair goes through the driver's Json type, calling asString on read
 * and Json.of on write. The H2 pair reads plain text and writes UTF-8 bytes. Each converter
 * delegates to JsonColumns, which holds the shared Jackson mapper.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;

/**
 * Converts {@link FulfillmentMethodConfig} to and from its JSON column on PostgreSQL and on H2.
 */
final class FulfillmentMethodConfigConverters {

    private FulfillmentMethodConfigConverters() {
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, FulfillmentMethodConfig> {
        /**
         * Each converter is an enum with a single constant, which gives one stateless instance
         * that can be shared.
         */
        INSTANCE;

        @Override
        public FulfillmentMethodConfig convert(Json source) {
            return JsonColumns.read(source.asString(), FulfillmentMethodConfig.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<FulfillmentMethodConfig, Json> {
        INSTANCE;

        @Override
        public Json convert(FulfillmentMethodConfig source) {
            return Json.of(JsonColumns.write(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, FulfillmentMethodConfig> {
        INSTANCE;

        @Override
        public FulfillmentMethodConfig convert(String source) {
            return JsonColumns.read(source, FulfillmentMethodConfig.class);
        }
    }

    /**
     * Returns bytes rather than a String for H2, for the reason given at JsonColumns.writeBytes.
     */
    @WritingConverter
    enum H2WritingConverter implements Converter<FulfillmentMethodConfig, byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(FulfillmentMethodConfig source) {
            return JsonColumns.writeBytes(source);
        }
    }
}
