package run.halo.app.ecommerce.entity;

import java.util.Map;

/**
 * The settings of a fulfillment method, stored as JSON.
 */
public record FulfillmentMethodConfig(Map<String, String> settings) {
}
