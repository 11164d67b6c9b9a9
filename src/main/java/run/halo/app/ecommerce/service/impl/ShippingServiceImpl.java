/*
 * Builds the shipping fee lines of a checkout. It collects the rate ids that the checkout's items
 * select, then loads each rate in turn and copies its id, name and fee into a detail.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CalculateResult.ShippingFeeDetail;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.ShippingRateRepository;
import run.halo.app.ecommerce.service.ShippingService;

/**
 * Charges the fee of each shipping rate that the items select, once per rate.
 */
@Service
@RequiredArgsConstructor
class ShippingServiceImpl implements ShippingService {

    private final ShippingRateRepository shippingRateRepository;

    @Override
    public Flux<ShippingFeeDetail> calculate(ShippingCalculationContext context) {
        // Items without a selected rate are skipped. The LinkedHashSet drops repeats but keeps
        // first-seen order, so three items selecting rates 5, 7 and 5 produce fee lines for 5 and
        // then 7.
        var rateIds = context.checkoutContext().getItems().stream()
            .map(VerifiedCheckoutItem::getSelectedShippingRateId)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // concatMap keeps the set's order. A single unknown rate id fails the whole Flux with a
        // bad-input error. When no item selects a rate, the result is an empty Flux.
        return Flux.fromIterable(rateIds)
            .concatMap(rateId -> shippingRateRepository.findById(rateId)
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "The shipping rate with id " + rateId + " does not exist.")))
                .map(rate -> ShippingFeeDetail.builder()
                    .shippingRateId(rate.getId())
                    .shippingRateName(rate.getName())
                    .shippingFee(rate.getFee())
                    .build()));
    }
}
