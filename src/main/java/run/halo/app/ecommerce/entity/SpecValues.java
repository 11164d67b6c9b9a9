package run.halo.app.ecommerce.entity;

import java.util.Map;

/**
 * The spec values of a product variant, spec name to value, stored as JSON.
 */
public record SpecValues(Map<String, String> values) {
}
