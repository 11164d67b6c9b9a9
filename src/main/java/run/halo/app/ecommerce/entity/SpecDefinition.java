package run.halo.app.ecommerce.entity;

import java.util.List;

/**
 * A spec and the values it offers, stored as JSON.
 */
public record SpecDefinition(String name, List<String> values) {
}
