package run.halo.app.ecommerce.entity;

import java.util.Map;

import lombok.Builder;

/**
 * The settings of a payment method, stored as JSON.
 */
@Builder
public record PaymentMethodConfig(Map<String, String> settings) {
}
