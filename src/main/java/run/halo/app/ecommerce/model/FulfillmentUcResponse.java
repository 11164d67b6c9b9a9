/*
 * Presents one fulfillment of an order together with its delivered items.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;

/**
 * A fulfillment of the customer's order with its items.
 */
public record FulfillmentUcResponse(
    Long id,
    @Nullable FulfillmentProvider provider,
    Instant createdAt,
    List<FulfillmentItem> items
) {
    /**
     * Stores the given items as they are, without checking them against this fulfillment's id. The
     * caller must therefore pass only the items whose fulfillmentId matches.
     */
    public static FulfillmentUcResponse from(Fulfillment fulfillment, List<FulfillmentItem> items) {
        return new FulfillmentUcResponse(fulfillment.getId(), fulfillment.getProvider(),
            fulfillment.getCreatedAt(), items);
    }
}
