package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A shipping rate that checkout items can select, with its fee.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("shipping_rates")
public class ShippingRate {

    @Id
    private Long id;

    private String name;

    /**
     * For BigDecimal, compare with compareTo, since equals also checks scale.
     */
    private BigDecimal fee;
}
