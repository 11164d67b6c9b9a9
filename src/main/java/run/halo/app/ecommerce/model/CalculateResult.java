/*
 * Carries the priced result of a checkout: one ItemPriceDetail per item, one ShippingFeeDetail per
 * selected shipping rate, and the totals. The outer class uses Lombok @Data and is filled through
 * setters, while the two nested records are built with builders.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * The amounts of a checkout: each item's prices, each selected shipping rate's fee and the totals.
 */
@Data
public class CalculateResult {

    private List<ItemPriceDetail> itemDetails;

    private List<ShippingFeeDetail> shippingDetails;

    private BigDecimal saleTotalAmount;

    private BigDecimal originalTotalAmount;

    private BigDecimal totalDiscountAmount;

    private BigDecimal shippingFeeAmount;

    private BigDecimal payableAmount;

    /**
     * For one item, holds both unit prices, both subtotals and the discount, all as BigDecimal.
     */
    @Builder
    public record ItemPriceDetail(
        Long productVariantId,
        BigDecimal originalPrice,
        BigDecimal salePrice,
        BigDecimal originalSubtotal,
        BigDecimal saleSubtotal,
        BigDecimal discountAmount,
        Integer quantity
    ) {
    }

    @Builder
    public record ShippingFeeDetail(
        Long shippingRateId,
        String shippingRateName,
        BigDecimal shippingFee
    ) {
    }
}
