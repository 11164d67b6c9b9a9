/*
 * Stand-in for the host platform's API group and version.
 */
package run.halo.app.extension;

public record GroupVersion(String group, String version) {

    /**
     * Parses "group/version".
     */
    public static GroupVersion parseAPIVersion(String apiVersion) {
        var slash = apiVersion.lastIndexOf('/');
        if (slash <= 0 || slash == apiVersion.length() - 1) {
            throw new IllegalArgumentException("Not an API version: " + apiVersion);
        }
        return new GroupVersion(apiVersion.substring(0, slash), apiVersion.substring(slash + 1));
    }
}
