/*
 * Reactive R2DBC repository for sales channels.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

/**
 * Repository for sales channels.
 */
@Repository
public interface SalesChannelRepository extends R2dbcRepository<SalesChannel, Long> {

    /**
     * Matches the host by equality; completes empty when no channel has it.
     */
    Mono<SalesChannel> findByHost(String host);
}
