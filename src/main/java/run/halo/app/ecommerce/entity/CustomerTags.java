package run.halo.app.ecommerce.entity;

import java.util.List;

/**
 * The tags of a customer, stored as JSON.
 */
public record CustomerTags(List<String> tags) {
}
