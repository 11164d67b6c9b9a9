package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

/**
 * Finds the sales channel that a request is made through.
 */
public interface SalesChannelResolver {

    /**
     * Resolves the sales channel by the request's host.
     *
     * @return the sales channel, empty when none has that host
     */
    Mono<SalesChannel> resolve(ServerWebExchange exchange);
}
