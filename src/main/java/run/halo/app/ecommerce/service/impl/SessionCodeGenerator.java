package run.halo.app.ecommerce.service.impl;

import reactor.core.publisher.Mono;

/**
 * Generates the codes that identify payment sessions to customers and gateways.
 */
interface SessionCodeGenerator {

    /**
     * Returns a Mono, so an implementation may produce the code asynchronously.
     */
    Mono<String> generateCode();
}
