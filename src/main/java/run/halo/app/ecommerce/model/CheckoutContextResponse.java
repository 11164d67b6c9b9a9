/*
 * Mutable checkout response bean with items, computed totals, address choice, source, channel and
 * payment options; Lombok generates accessors, equality, a builder and both constructors.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckoutContextResponse {
    private String id;
    private List<CheckoutItemResponse> items;
    private CalculateResult calculateResult;
    /**
     * Only these two fields are marked nullable, so readers must handle absent address data.
     */
    private @Nullable Long selectedAddressId;
    private @Nullable UserAddressUpsertRequest userAddress;
    private CheckoutSource source;
    private Long salesChannelId;
    private List<PaymentMethodPublicResponse> availablePaymentMethods;
}
