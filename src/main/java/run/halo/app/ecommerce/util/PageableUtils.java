/*
 * Turns the page and size query parameters into a Spring Pageable, and describes the same two
 * optional parameters for springdoc route documentation.
 */
package run.halo.app.ecommerce.util;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

/**
 * Reads the page of a list request from its {@code page} and {@code size} parameters.
 */
public final class PageableUtils {

    /**
     * Used when size is absent or blank. There is no upper bound here, so a request for size=1000
     * is accepted as it is.
     */
    private static final int DEFAULT_SIZE = 20;

    private PageableUtils() {
    }

    /**
     * The zero-based page and its size, sorted by the default sort.
     */
    public static Pageable resolvePageable(ServerWebExchange exchange, Sort defaultSort) {
        var params = exchange.getRequest().getQueryParams();
        // Missing or blank values fall back to their defaults. No parameters at all give page 0
        // with size 20, while page=2&size=5 selects rows 10 to 14.
        var page = parse(params.getFirst("page"), 0);
        var size = parse(params.getFirst("size"), DEFAULT_SIZE);
        // Checked here because PageRequest.of throws IllegalArgumentException for a negative page
        // or a size below one. This turns those values into a bad-input error instead.
        if (page < 0 || size < 1) {
            throw new ServerWebInputException("page must be at least 0 and size at least 1");
        }
        return PageRequest.of(page, size, defaultSort);
    }

    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("page")
                .description("The zero-based page number.")
                .implementation(Integer.class)
                .required(false))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("size")
                .description("The page size.")
                .implementation(Integer.class)
                .required(false));
    }

    /**
     * Text such as size=abc, or digits beyond the int range, make parseInt throw
     * NumberFormatException. That is reported as a bad-input error.
     */
    private static int parse(String value, int defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ServerWebInputException("page and size must be numbers");
        }
    }
}
