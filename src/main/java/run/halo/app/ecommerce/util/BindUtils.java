package run.halo.app.ecommerce.util;

import java.util.function.Consumer;

import org.springframework.core.ResolvableType;
import org.springframework.web.bind.support.WebExchangeDataBinder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Binds request parameters and form data to a type and validates the result.
 */
public final class BindUtils {

    private BindUtils() {
    }

    /**
     * Constructs the type from the request's values, then runs the validators that the customizer
     * adds to the binder.
     *
     * @return the bound value, or a {@link RequestBodyValidationException} with every failed field
     */
    public static <T> Mono<T> bindAndValidate(Class<T> type,
        Consumer<WebExchangeDataBinder> binderCustomizer, ServerWebExchange exchange) {
        // The binder starts with no target. construct builds it from the request's values through
        // the type's constructor.
        var binder = new WebExchangeDataBinder(null);
        binder.setTargetType(ResolvableType.forClass(type));
        binderCustomizer.accept(binder);
        // The checks are deferred until construction has finished and recorded its errors.
        return binder.construct(exchange).then(Mono.fromCallable(() -> {
            // Validators run only when construction succeeded. A malformed value then reports its
            // binding error alone, not validator errors on a half-built target.
            if (!binder.getBindingResult().hasErrors()) {
                binder.validate();
            }
            var result = binder.getBindingResult();
            if (result.hasErrors()) {
                throw new RequestBodyValidationException(result);
            }
            // The target was built for this type, so the cast matches.
            return type.cast(binder.getTarget());
        }));
    }
}
