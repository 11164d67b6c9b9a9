package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import org.jspecify.annotations.Nullable;

/**
 * The checkout submit form: a saved address, or a new one, and the customer's notes.
 */
public record CheckoutSubmitRequest(
    @Nullable Long selectedAddressId,
    @Valid @Nullable UserAddressUpsertRequest userAddress,
    @Size(max = 500) @Nullable String customerNotes
) {
}
