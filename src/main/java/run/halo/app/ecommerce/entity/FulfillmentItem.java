package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An order item, or part of it, delivered by a fulfillment.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("fulfillment_items")
public class FulfillmentItem {

    @Id
    private Long id;

    private Long fulfillmentId;

    private Long orderItemId;

    /**
     * May be less than the order item's quantity, since a fulfillment can deliver part of an item.
     */
    private Integer quantity;

    /**
     * Nullable JSON column, handled by FulfillmentPayloadConverters.
     */
    private @Nullable DeliveryPayload payload;

    /**
     * What was delivered for the item, such as a code or a download link, stored as JSON.
     */
    public record DeliveryPayload(String content) {
    }
}
