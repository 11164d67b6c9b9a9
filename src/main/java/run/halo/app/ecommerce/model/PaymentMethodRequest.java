/*
 * Mutable request body for creating or updating a payment method; Lombok supplies its accessors,
 * builder and both constructors.
 */
package run.halo.app.ecommerce.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.ecommerce.entity.PaymentProvider;

/**
 * Creates or updates a payment method.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentMethodRequest {

    private PaymentProvider provider;

    private String scene;

    private String name;

    private Map<String, String> config;

    /**
     * Boxed, so it is null when left out of the request.
     */
    private Boolean enabled;
}
