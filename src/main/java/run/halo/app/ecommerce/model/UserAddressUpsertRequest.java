/*
 * Validated payload for creating or updating a user address; every text field must be non-blank.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record UserAddressUpsertRequest(
    @Size(max = 50) @NotBlank String firstName,
    @Size(max = 50) @NotBlank String lastName,
    @NotBlank String contactPhone,
    @NotBlank @Size(max = 12) String provinceCode,
    @NotBlank @Size(max = 12) String cityCode,
    @NotBlank @Size(max = 12) String districtCode,
    @NotBlank @Size(max = 255) String streetAddress,
    @NotBlank @Size(max = 20) String postalCode,
    Boolean isDefault
) {
}
