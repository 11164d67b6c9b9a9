/*
 * Stand-in for the host platform's external URL: the setting halo.external-url, or else the
 * request's own scheme, host and port.
 */
package run.halo.app.infra;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ExternalUrlSupplier {

    private final String externalUrl;

    public ExternalUrlSupplier(@Value("${halo.external-url:}") String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public URL getURL(HttpRequest request) {
        URI uri = StringUtils.hasText(externalUrl) ? URI.create(externalUrl)
            : UriComponentsBuilder.fromUri(request.getURI()).replacePath(null).replaceQuery(null)
                .fragment(null).build().toUri();
        try {
            return uri.toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Not a URL: " + uri, e);
        }
    }
}
