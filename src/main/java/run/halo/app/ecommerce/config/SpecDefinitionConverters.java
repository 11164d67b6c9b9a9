/*
 * Turns a SpecDefinition, a spec name with its list of values, into JSON for its column and back
 * again. PostgreSQL uses the driver's Json value in both directions, while H2 reads text and
 * writes UTF-8 bytes. Each path runs through JsonColumns, so the stored document is the same on
 * both databases. Jackson keeps the order of the values list in both directions.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.SpecDefinition;

/**
 * Converts {@link SpecDefinition} to and from its JSON column on PostgreSQL and on H2.
 */
final class SpecDefinitionConverters {

    private SpecDefinitionConverters() {
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, SpecDefinition> {
        INSTANCE;

        @Override
        public SpecDefinition convert(Json source) {
            return JsonColumns.read(source.asString(), SpecDefinition.class);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<SpecDefinition, Json> {
        INSTANCE;

        @Override
        public Json convert(SpecDefinition source) {
            return Json.of(JsonColumns.write(source));
        }
    }

    /**
     * Handles reading on H2, where the column arrives as a plain String.
     */
    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, SpecDefinition> {
        INSTANCE;

        @Override
        public SpecDefinition convert(String source) {
            return JsonColumns.read(source, SpecDefinition.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<SpecDefinition, byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(SpecDefinition source) {
            return JsonColumns.writeBytes(source);
        }
    }
}
