/*
 * Maps one sales_channels row: a named storefront reached through its host.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A storefront that sells through its own host name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("sales_channels")
public class SalesChannel {

    @Id
    private Long id;

    private String name;

    /**
     * The host name this storefront sells through. Order rows refer to the channel by
     * salesChannelId.
     */
    private String host;
}
