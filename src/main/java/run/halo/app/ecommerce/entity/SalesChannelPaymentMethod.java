package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Links a payment method to a sales channel that offers it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("sales_channel_payment_methods")
public class SalesChannelPaymentMethod {

    @Id
    private Long id;

    /**
     * Plain ids, not mapped references, so the linked rows are loaded separately.
     */
    private Long salesChannelId;

    private Long paymentMethodId;
}
