/*
 * Moves a SpecValues map of spec name to value between entity and JSON column. On PostgreSQL the
 * pair uses the driver's Json wrapper. On H2 the reader takes a String and the writer gives UTF-8
 * bytes. Every converter delegates to JsonColumns, whose mapper is created once and shared by all
 * the converters in this package.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.SpecValues;

/**
 * Converts {@link SpecValues} to and from its JSON column on PostgreSQL and on H2.
 */
final class SpecValuesConverters {

    private SpecValuesConverters() {
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, SpecValues> {
        INSTANCE;

        @Override
        public SpecValues convert(Json source) {
            return JsonColumns.read(source.asString(), SpecValues.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<SpecValues, Json> {
        INSTANCE;

        @Override
        public Json convert(SpecValues source) {
            return Json.of(JsonColumns.write(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, SpecValues> {
        INSTANCE;

        @Override
        public SpecValues convert(String source) {
            return JsonColumns.read(source, SpecValues.class);
        }
    }

    /**
     * Handles writing on H2; JsonColumns.writeBytes explains why it returns bytes.
     */
    @WritingConverter
    enum H2WritingConverter implements Converter<SpecValues, byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(SpecValues source) {
            return JsonColumns.writeBytes(source);
        }
    }
}
