/*
 * Stand-in for the host platform's licence check. The licence server cannot be reached here, so
 * every check is refused.
 */
package run.halo.app.license;

import reactor.core.publisher.Mono;

public final class CheckLicense {

    private CheckLicense() {
    }

    public static Mono<Boolean> hasLicensedMono(String name) {
        return Mono.just(false);
    }
}
