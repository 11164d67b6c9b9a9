package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the JSON text of the structured columns for the converters of this package.
 */
final class JsonColumns {

    /**
     * One shared mapper with default settings. Jackson mappers are thread-safe once configured,
     * and unknown keys in stored JSON fail the read.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonColumns() {
    }

    /**
     * IOException is rethrown unchecked because Converter.convert cannot declare checked
     * exceptions.
     */
    static <T> T read(String json, Class<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String write(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * H2 parses binary values into its JSON type, while it would store text as one JSON string.
     */
    static byte[] writeBytes(Object value) {
        return write(value).getBytes(StandardCharsets.UTF_8);
    }
}
