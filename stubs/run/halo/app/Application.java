/*
 * Stand-in for the host platform that loads this module: it creates the beans, mounts every
 * CustomEndpoint under /apis/{group}/{version} and signs users in with HTTP Basic against the
 * users of the setting shop.users (name: password). /apis/uc.* is for signed-in users only.
 * Views are the templates under classpath:/templates, named with or without a leading slash.
 */
package run.halo.app;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.r2dbc.config.EnableR2dbcAuditing;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.MapReactiveUserDetailsService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.thymeleaf.spring6.templateresolver.SpringResourceTemplateResolver;

import run.halo.app.core.extension.endpoint.CustomEndpoint;

@SpringBootApplication
@EnableR2dbcAuditing
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Bean
    RouterFunction<ServerResponse> customEndpoints(List<CustomEndpoint> endpoints) {
        var builder = RouterFunctions.route();
        endpoints.forEach(endpoint -> {
            var groupVersion = endpoint.groupVersion();
            builder.path("/apis/" + groupVersion.group() + "/" + groupVersion.version(),
                endpoint::endpoint);
        });
        return builder.build();
    }

    @Bean
    SpringResourceTemplateResolver slashedTemplateResolver() {
        var resolver = new SpringResourceTemplateResolver();
        resolver.setPrefix("classpath:/templates");
        resolver.setSuffix(".html");
        resolver.setResolvablePatterns(Set.of("/*"));
        resolver.setOrder(0);
        return resolver;
    }

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
        return http.csrf(ServerHttpSecurity.CsrfSpec::disable)
            .authorizeExchange(exchanges -> exchanges
                .pathMatchers("/apis/uc.*/**").authenticated()
                .anyExchange().permitAll())
            .httpBasic(basic -> {
            })
            .build();
    }

    @Bean
    MapReactiveUserDetailsService userDetailsService(Environment environment) {
        Map<String, String> users = Binder.get(environment)
            .bind("shop.users", Bindable.mapOf(String.class, String.class))
            .orElse(Map.of());
        return new MapReactiveUserDetailsService(users.entrySet().stream()
            .map(user -> User.withUsername(user.getKey())
                .password("{noop}" + user.getValue())
                .roles("USER")
                .build())
            .toList());
    }
}
