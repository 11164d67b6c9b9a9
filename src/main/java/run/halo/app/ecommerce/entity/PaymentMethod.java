package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A payment method: a provider used in one scene, with its settings. Provider and scene are unique
 * together.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("payment_methods")
public class PaymentMethod {

    @Id
    private Long id;

    /**
     * Stored by PaymentProvider constant name; renaming a constant breaks existing rows.
     */
    private PaymentProvider provider;

    private String scene;

    private String name;

    private PaymentMethodConfig config;

    /**
     * Boxed, so it can be null, and unboxing a null throws.
     */
    private Boolean isEnabled;
}
