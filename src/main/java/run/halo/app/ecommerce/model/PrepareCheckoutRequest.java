/*
 * Holds a checkout request with a Spring validator for the cross-field rules that the bean
 * annotations cannot express, because which item fields are required depends on the checkout
 * source.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * The checkout form: the items to buy and where they come from.
 */
public record PrepareCheckoutRequest(
    @NotNull CheckoutSource source,
    @NotEmpty @Valid List<CheckoutItemPayload> items,
    @Nullable Long selectedAddressId
) {

    /**
     * Checks that each item carries what its source needs: a variant and a quantity to buy now,
     * a cart row id for the cart.
     */
    public enum PrepareCheckoutFormValidator implements Validator {
        /**
         * A single stateless instance, so the validator can be shared by every caller.
         */
        INSTANCE;

        @Override
        public boolean supports(Class<?> clazz) {
            return PrepareCheckoutRequest.class.isAssignableFrom(clazz);
        }

        @Override
        public void validate(Object target, Errors errors) {
            var request = (PrepareCheckoutRequest) target;
            // A missing source or item list is left to the NotNull and NotEmpty annotations, so
            // this validator adds no second error for it.
            if (request.source() == null || request.items() == null) {
                return;
            }
            for (int i = 0; i < request.items().size(); i++) {
                var item = request.items().get(i);
                // Error paths carry the item's index, for example items[2].cartItemId for the
                // third item, so each error points at its row.
                var field = "items[" + i + "]";
                if (request.source() == CheckoutSource.CART) {
                    if (item.cartItemId() == null) {
                        errors.rejectValue(field + ".cartItemId", "NotNull", "must not be null");
                    }
                } else {
                    // Any source other than CART needs both a variant id and a quantity, and each
                    // missing one is rejected on its own.
                    if (item.productVariantId() == null) {
                        errors.rejectValue(field + ".productVariantId", "NotNull",
                            "must not be null");
                    }
                    if (item.quantity() == null) {
                        errors.rejectValue(field + ".quantity", "NotNull", "must not be null");
                    }
                }
            }
        }
    }
}
