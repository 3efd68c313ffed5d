/*
 * Closed set of two route constants, which DnsUpstreamPreference stores and compares by identity.
 */
package app.proxy2;

public enum UpstreamRoute {
    Protected,
    UnprotectedFallback;

    private UpstreamRoute() {
    }
}
