package run.halo.app.ecommerce.payment;

/**
 * How the client is asked to pay: sent to the gateway's page, or shown a code to scan.
 */
public enum PaymentResponseType {
    /**
     * A caller may leave this preference null in the initiate context.
     */
    REDIRECT,
    QR_CODE
}
