package run.halo.app.ecommerce.model;

/**
 * Where the items of a checkout come from.
 */
public enum CheckoutSource {
    /**
     * Items given as a variant and quantity, not read from the cart.
     */
    BUY_NOW,
    CART
}
