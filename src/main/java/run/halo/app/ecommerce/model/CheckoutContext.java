package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Checkout context for creating order.
 * <p>会话流程：客户上传购物车 items → 验证商品 → 计算总价 → 确认订单地址 → 确认支付方式 → 创建订单
 * <p>上一步的结果将作为下一步的条件。
 * <p>下一步的任何参数变更应从新步骤开始重新来一遍。
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckoutContext {

    private String id;

    // 验证通过后的待购买商品
    private List<VerifiedCheckoutItem> items;

    // 当前购物会话的金额
    private CalculateResult calculateResult;

    // 选中的地址 id
    private @Nullable Long selectedAddressId;

    // 客户附言
    private String customerNotes;

    // The current purchasing-channel.
    private Long salesChannelId;

    // 选中的支付方式 id
    private @Nullable Long selectedPaymentMethodId;

    /**
     * Each step's result is the input for the next, so changing an earlier field means the later
     * fields must be worked out again.
     */
    private CheckoutSource source;

    // 用于自动创建新地址
    @Nullable
    UserAddressUpsertRequest userAddress;

    /**
     * Null leaves the choice unset. It only has meaning together with userAddress.
     */
    @Nullable
    Boolean saveAsNewAddress;

}
