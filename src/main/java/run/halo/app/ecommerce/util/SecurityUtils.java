package run.halo.app.ecommerce.util;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

/**
 * Reads the signed-in user of the current request.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * The signed-in user's name, empty for an anonymous user.
     */
    public static Mono<String> currentUsername() {
        // Empty when there is no security context, no authentication, an unauthenticated one, or
        // an anonymous user.
        return authentication().map(Authentication::getName);
    }

    /**
     * Whether a user is signed in; false for an anonymous user.
     */
    public static Mono<Boolean> isAuthenticated() {
        // False in every case where currentUsername is empty.
        return authentication().hasElement();
    }

    private static Mono<Authentication> authentication() {
        // An anonymous token reports itself as authenticated, so it needs its own filter to be
        // treated as signed out.
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(Authentication::isAuthenticated)
            .filter(authentication -> !(authentication instanceof AnonymousAuthenticationToken));
    }
}
