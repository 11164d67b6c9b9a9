/*
 * Translates CustomerTags to and from its JSON column for two databases. On PostgreSQL the reader
 * unwraps the driver's Json value and the writer wraps JSON text in one; on H2 the reader takes a
 * String and the writer produces UTF-8 bytes. All four converters delegate to JsonColumns, so both
 * databases hold the same JSON text, and any parse or write failure surfaces as
 * UncheckedIOException.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.CustomerTags;

/**
 * Converts {@link CustomerTags} to and from its JSON column on PostgreSQL and on H2.
 */
final class CustomerTagsConverters {

    /**
     * Private because the class only groups the nested converters.
     */
    private CustomerTagsConverters() {
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, CustomerTags> {
        INSTANCE;

        @Override
        public CustomerTags convert(Json source) {
            return JsonColumns.read(source.asString(), CustomerTags.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<CustomerTags, Json> {
        INSTANCE;

        @Override
        public Json convert(CustomerTags source) {
            return Json.of(JsonColumns.write(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, CustomerTags> {
        INSTANCE;

        @Override
        public CustomerTags convert(String source) {
            return JsonColumns.read(source, CustomerTags.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<CustomerTags, byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(CustomerTags source) {
            return JsonColumns.writeBytes(source);
        }
    }
}
