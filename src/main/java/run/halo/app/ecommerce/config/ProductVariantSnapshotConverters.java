/*
 * Keeps the ProductVariantSnapshot of an order item as JSON, with its nested SpecValues and its
 * prices written inside the same document. Reading and writing each have a PostgreSQL converter,
 * which goes through the driver's Json type. They also each have an H2 converter, which reads a
 * String and writes UTF-8 bytes. All four delegate to JsonColumns.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.ProductVariantSnapshot;

/**
 * Converts {@link ProductVariantSnapshot} to and from its JSON column on PostgreSQL and on H2.
 */
final class ProductVariantSnapshotConverters {

    private ProductVariantSnapshotConverters() {
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, ProductVariantSnapshot> {
        INSTANCE;

        @Override
        public ProductVariantSnapshot convert(Json source) {
            return JsonColumns.read(source.asString(), ProductVariantSnapshot.class);
        }
    }

    /**
     * For writing on PostgreSQL, the text from JsonColumns.write is wrapped with Json.of, and a
     * serialization failure surfaces as UncheckedIOException.
     */
    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<ProductVariantSnapshot, Json> {
        INSTANCE;

        @Override
        public Json convert(ProductVariantSnapshot source) {
            return Json.of(JsonColumns.write(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, ProductVariantSnapshot> {
        INSTANCE;

        @Override
        public ProductVariantSnapshot convert(String source) {
            return JsonColumns.read(source, ProductVariantSnapshot.class);
        }
    }

    @WritingConverter
    enum H2WritingConverter implements Converter<ProductVariantSnapshot, byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(ProductVariantSnapshot source) {
            return JsonColumns.writeBytes(source);
        }
    }
}
