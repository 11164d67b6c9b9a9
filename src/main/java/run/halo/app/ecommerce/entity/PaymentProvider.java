package run.halo.app.ecommerce.entity;

/**
 * The online payment gateways that a payment method can use.
 */
public enum PaymentProvider {
    /**
     * Stored by name in the provider column; renaming constants breaks existing rows.
     */
    ALIPAY,
    WECHAT_PAY
}
