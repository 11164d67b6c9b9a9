/*
 * Maps one customers row, which ties a user, identified by the string userId, to the shop's
 * numeric customer id and optional tags.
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

/**
 * The shop's record of a signed-in user.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("customers")
public class Customer {

    @Id
    private Long id;

    private String userId;

    /**
     * May be null; otherwise it is stored as JSON through the CustomerTags converters.
     */
    private @Nullable CustomerTags tags;

    @CreatedDate
    private Instant createdAt;
}
