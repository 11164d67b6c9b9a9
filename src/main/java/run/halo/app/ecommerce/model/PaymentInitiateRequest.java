/*
 * Request to start a payment with a chosen method, optional return URL and preferred response
 * type; Schema annotations describe it for OpenAPI.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.payment.PaymentResponseType;

@Schema(description = "发起支付请求")
public record PaymentInitiateRequest(
    @Schema(description = "支付方式 ID", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotNull @Positive Long paymentMethodId,

    @Schema(description = "支付成功后的返回 URL")
    @Nullable String returnUrl,

    PaymentResponseType preferredResponseType
) {
}
