package run.halo.app.ecommerce.fulfillment;

/**
 * How a fulfillment is delivered.
 */
public enum FulfillmentProvider {
    /**
     * The only constant. It is stored by name, so renaming it breaks existing rows.
     */
    MANUAL
}
