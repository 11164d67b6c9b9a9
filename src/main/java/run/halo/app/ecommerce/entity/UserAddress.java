/*
 * Maps one user_addresses row holding a customer's saved address. OrderShippingAddress.from copies
 * its eight address fields onto an order.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A customer's saved shipping address.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("user_addresses")
public class UserAddress {

    @Id
    private Long id;

    /**
     * The explicit name replaces the column name Spring Data would derive from the field, so the
     * column must be named exactly customerId. The isDefault field below works the same way.
     */
    @Column("customerId")
    private Long customerId;

    private String firstName;

    private String lastName;

    private String contactPhone;

    private String provinceCode;

    private String cityCode;

    private String districtCode;

    private String streetAddress;

    private String postalCode;

    @Column("isDefault")
    private Boolean isDefault;

    @CreatedDate
    private Instant createdAt;

    @LastModifiedDate
    private Instant updatedAt;
}
