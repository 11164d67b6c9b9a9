/*
 * Stand-in for the host platform's custom endpoint type: the host mounts each bean's routes under
 * /apis/{group}/{version} (see run.halo.app.Application).
 */
package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.extension.GroupVersion;

public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();

    /**
     * Abstract in this stub, unlike the host platform's interface, which gives it a default.
     */
    GroupVersion groupVersion();
}
