/*
 * Request body for recording a fulfillment: an optional provider, item lines tied to order items,
 * and optional shipping labels, checked by Bean Validation.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;

public record FulfillmentRequest(
    @Nullable FulfillmentProvider provider,
    @Size(min = 1) List<FulfillmentItemRequest> items,
    @Size(min = 1) @Nullable List<FulfillmentLabelRequest> labels
) {
    /**
     * Both ids and quantity must be present and at least 1; payload is unconstrained.
     */
    public record FulfillmentItemRequest(
        @NotNull @Positive Long orderItemId,
        @NotNull @Positive Integer quantity,
        FulfillmentItem.DeliveryPayload payload
    ) {
    }

    /**
     * Label fields carry no constraints, so any may be null or blank.
     */
    public record FulfillmentLabelRequest(
        String carrier,
        String trackingNumber,
        String trackingUrl,
        String labelUrl
    ) {
    }
}
