/*
 * Serializes a PaymentMethodConfig, a map of settings, to JSON for its column and parses it back,
 * once for PostgreSQL and once for H2. The PostgreSQL reader calls asString on the driver's Json
 * value, and the writer wraps text with Json.of. The H2 reader takes the column as a String, and
 * the writer hands over UTF-8 bytes. JsonColumns does the Jackson work and turns its I/O failures
 * into UncheckedIOException.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.PaymentMethodConfig;

/**
 * Converts {@link PaymentMethodConfig} to and from its JSON column on PostgreSQL and on H2.
 */
final class PaymentMethodConfigConverters {

    /**
     * Private because only the nested enums are meant to be used.
     */
    private PaymentMethodConfigConverters() {
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, PaymentMethodConfig> {
        INSTANCE;

        @Override
        public PaymentMethodConfig convert(Json source) {
            return JsonColumns.read(source.asString(), PaymentMethodConfig.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<PaymentMethodConfig, Json> {
        INSTANCE;

        @Override
        public Json convert(PaymentMethodConfig source) {
            return Json.of(JsonColumns.write(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, PaymentMethodConfig> {
        INSTANCE;

        @Override
        public PaymentMethodConfig convert(String source) {
            return JsonColumns.read(source, PaymentMethodConfig.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<PaymentMethodConfig, byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(PaymentMethodConfig source) {
            return JsonColumns.writeBytes(source);
        }
    }
}
