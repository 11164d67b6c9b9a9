package run.halo.app.ecommerce.service;

import java.util.List;
import java.util.Map;

import lombok.Builder;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult.ItemPriceDetail;
import run.halo.app.ecommerce.model.CalculateResult.ShippingFeeDetail;
import run.halo.app.ecommerce.model.CheckoutContext;

/**
 * Works out the shipping fees of a checkout.
 */
public interface ShippingService {

    /**
     * Gives the fee of each shipping rate that the checkout's items select.
     */
    Flux<ShippingFeeDetail> calculate(ShippingCalculationContext context);

    /**
     * Carries the checkout, its variants keyed by id, and each item's price detail, from which the
     * fees are worked out.
     */
    @Builder
    record ShippingCalculationContext(
        CheckoutContext checkoutContext,
        Map<Long, ProductVariant> productVariantMap,
        List<ItemPriceDetail> itemDetails
    ) {
    }
}
