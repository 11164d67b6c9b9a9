package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;

import run.halo.app.ecommerce.entity.PaymentProvider;

/**
 * The started payment: its session and what the gateway asks the client to do.
 */
@Builder
public record PaymentInitiateResponse(
    String sessionCode,
    JsonNode payload,
    PaymentProvider paymentProvider,
    String paymentScene
) {
}
