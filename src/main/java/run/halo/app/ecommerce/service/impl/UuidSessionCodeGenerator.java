package run.halo.app.ecommerce.service.impl;

import java.util.UUID;

import reactor.core.publisher.Mono;

/**
 * Generates session codes from random UUIDs, without their dashes.
 */
class UuidSessionCodeGenerator implements SessionCodeGenerator {

    @Override
    public Mono<String> generateCode() {
        // fromSupplier makes a fresh code for each subscription: 32 hex characters.
        return Mono.fromSupplier(() -> UUID.randomUUID().toString().replace("-", ""));
    }
}
