/*
 * Maps an incoming request to the sales channel registered for the host in the request URI.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.SalesChannelResolver;

/**
 * Resolves the sales channel whose host is the request's host.
 */
@Service
@RequiredArgsConstructor
class SalesChannelResolverImpl implements SalesChannelResolver {

    private final SalesChannelRepository salesChannelRepository;

    @Override
    public Mono<SalesChannel> resolve(ServerWebExchange exchange) {
        // A URI without a host gives an empty Mono instead of a lookup with null. A host with no
        // matching channel also completes empty, so callers have to handle an empty result.
        return Mono.justOrEmpty(exchange.getRequest().getURI().getHost())
            .flatMap(salesChannelRepository::findByHost);
    }
}
