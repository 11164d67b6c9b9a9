/*
 * Maps one fulfillments row that belongs to an order. The items it delivers live in
 * FulfillmentItem rows that point back through fulfillmentId, and FulfillmentUcResponse.from puts
 * the two together.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;

/**
 * A shipment or delivery of some items of an order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("fulfillments")
public class Fulfillment {

    @Id
    private Long id;

    private Long orderId;

    /**
     * May be null; FulfillmentProvider has a single constant, MANUAL.
     */
    private @Nullable FulfillmentProvider provider;

    @CreatedDate
    private Instant createdAt;
}
