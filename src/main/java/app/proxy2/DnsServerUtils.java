/*
 * Turns user-configured DNS servers into UpstreamServer entries that carry a usable IPv4 address.
 * resolveServers first runs normalizeServers, which trims each host, rewrites DNS-over-HTTPS
 * entries into the form parseDohUrl produces (through describeServer), validates each entry by
 * protocol and drops duplicates. Each surviving server then takes its address from an IPv4 literal
 * or from a system lookup. defaultServers skips all of that and builds plain UDP servers from two
 * raw four-octet addresses. All methods are static and share no state.
 */
package app.proxy2;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import util.HashUtil;

public final class DnsServerUtils {
    public static final DnsServerUtils INSTANCE = new DnsServerUtils();

    // Returns null for out-of-range octets and for 0.0.0.0.
    public static String ipv4FromBytes(int[] bytes) {
        if (bytes.length < 4) {
            return null;
        }
        int[] normalized = new int[4];
        for (int i = 0; i < 4; i++) {
            int value = bytes[i];
            if (value < 0 || value >= 256) {
                return null;
            }
            normalized[i] = value;
        }
        // An all-zero address such as {0,0,0,0} passes the range check but is rejected here.
        boolean nonZero = false;
        for (int i = 0; i < 4; i++) {
            if (normalized[i] != 0) {
                nonZero = true;
                break;
            }
        }
        if (!nonZero) {
            return null;
        }
        return normalized[0] + "." + normalized[1] + "." + normalized[2] + "." + normalized[3];
    }

    /**
     * Checks a bare DNS name: at most 253 characters, no leading or trailing dot, nothing URL-like
     * and no colon, so schemes, paths, ports and IPv6 literals all fail. An empty string fails as
     * well, because splitting it yields one empty label.
     */
    public static boolean isValidHostname(String hostname) {
        if (hostname.length() > 253) {
            return false;
        }
        if (hostname.length() > 0 && CharsKt.equals(hostname.charAt(0), '.', false)) {
            return false;
        }
        if (hostname.length() > 0 && CharsKt.equals(hostname.charAt(StringsKt.getLastIndex(hostname)), '.', false)) {
            return false;
        }
        if (StringsKt.contains(hostname, "://", false)) {
            return false;
        }
        if (StringsKt.contains(hostname, '/', false) || StringsKt.contains(hostname, '?', false) || StringsKt.contains(hostname, '#', false)) {
            return false;
        }
        if (StringsKt.contains(hostname, ':', false)) {
            return false;
        }
        // A doubled dot, as in a..b, yields an empty label that fails the length check below.
        List<String> labels = StringsKt.split(hostname, new char[]{'.'}, false, 0);
        // Every label must be 1 to 63 characters long.
        if (!labels.isEmpty()) {
            for (String label : labels) {
                if (label.length() == 0 || label.length() > 63) {
                    return false;
                }
            }
        }
        Pattern compile = Pattern.compile("^[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?$");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        if (!labels.isEmpty()) {
            for (String label : labels) {
                Intrinsics.checkNotNullParameter(label, "input");
                if (!compile.matcher(label).matches()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps first-seen order and drops invalid or repeated addresses: if both arrays are
     * {10,0,0,1}, one server results, and if both are invalid, the list is empty. Each entry uses
     * the address as host, primary address, sole candidate and authority, with the /dns-query path
     * and a null port.
     */
    public static ArrayList<UpstreamServer> defaultServers(int[] dns1Bytes, int[] dns2Bytes) {
        ArrayList<UpstreamServer> servers = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        String[] elements = {ipv4FromBytes(dns1Bytes), ipv4FromBytes(dns2Bytes)};
        List addresses = ArraysKt.filterNotNull(elements);
        Iterator it = addresses.iterator();
        while (it.hasNext()) {
            String address = (String) it.next();
            if (seen.add(address)) {
                List candidates = CollectionsKt.listOf(address);
                Protocol protocol = Protocol.dnsOverUdp;
                servers.add(new UpstreamServer(address, protocol, address, candidates, address, address, "/dns-query", null));
            }
        }
        return servers;
    }

    /**
     * Servers are resolved in list order. The first one without an IPv4 address aborts the whole
     * call with an IOException, and lookup failures propagate the same way, since
     * UnknownHostException is an IOException.
     */
    public static ArrayList<UpstreamServer> resolveServers(List<DnsServerConfig> servers) throws IOException {
        String authority;
        String path;
        Intrinsics.checkNotNullParameter(servers, "servers");
        ArrayList<DnsServerConfig> normalized = normalizeServers(servers);
        ArrayList<UpstreamServer> resolved = new ArrayList<>();
        for (DnsServerConfig dnsServerConfig : normalized) {
            Protocol protocol = dnsServerConfig.protocol;
            Protocol dohProtocol = Protocol.dnsOverHttps;
            String configuredHost = dnsServerConfig.host;
            // For DoH the lookup targets the host inside the URL; other protocols look up the
            // configured host as it stands.
            ParsedDohUrl parsedDohUrl = protocol == dohProtocol ? parseDohUrl(configuredHost) : null;
            String lookupHost = configuredHost;
            if (parsedDohUrl != null) {
                lookupHost = parsedDohUrl.host;
            }
            // An IPv4 literal is used without a lookup. Otherwise the resolver's addresses are
            // deduplicated, the full list is kept as candidates, and the first one becomes the
            // primary address.
            String ipv4 = NetworkUtils.normalizeIpv4(lookupHost);
            List candidates = ipv4 != null ? CollectionsKt.listOf(ipv4) : CollectionsKt.distinct(resolveIpv4HostnameCandidates(lookupHost));
            String address = (String) (candidates.isEmpty() ? null : candidates.get(0));
            if (address == null) {
                throw new IOException(HashUtil.concat("Could not resolve IPv4 address for ", StringsKt.trim((CharSequence) lookupHost).toString()));
            }
            Protocol serverProtocol = dnsServerConfig.protocol;
            String serverHost = parsedDohUrl != null ? parsedDohUrl.host : configuredHost;
            // Non-DoH servers fall back to the configured host as authority, the /dns-query path
            // and a null port. For DoH input dns.example/q, the authority is dns.example, the path
            // /q and the port 443.
            String serverAuthority = (parsedDohUrl == null || (authority = parsedDohUrl.authority) == null) ? configuredHost : authority;
            String serverPath = (parsedDohUrl == null || (path = parsedDohUrl.path) == null) ? "/dns-query" : path;
            resolved.add(new UpstreamServer(configuredHost, serverProtocol, address, candidates, serverHost, serverAuthority, serverPath, parsedDohUrl != null ? parsedDohUrl.port : null));
        }
        return resolved;
    }

    /**
     * A null list counts as empty. Each host is described twice: describing the already rewritten
     * form must still give a non-empty string before the protocol check runs, and blank hosts are
     * skipped.
     */
    public static ArrayList<DnsServerConfig> normalizeServers(List<DnsServerConfig> list) {
        List<DnsServerConfig> source;
        ArrayList<DnsServerConfig> result = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (list == null) {
            source = CollectionsKt.emptyList();
        } else {
            source = list;
        }
        for (DnsServerConfig dnsServerConfig : source) {
            String describedHost = describeServer(dnsServerConfig);
            if (describedHost.length() != 0) {
                String normalizedHost = describeServer(DnsServerConfig.withHost(dnsServerConfig, describedHost));
                if (normalizedHost.length() != 0) {
                    Protocol protocol = dnsServerConfig.protocol;
                    Protocol tlsProtocol = Protocol.dnsOverTls;
                    Protocol dohProtocol = Protocol.dnsOverHttps;
                    // DoH needs a valid URL, DoT a hostname, plain DNS an IPv4 address or a hostname.
                    if (protocol == dohProtocol ? parseDohUrl(normalizedHost) != null : (protocol == tlsProtocol || protocol == dohProtocol) ? NetworkUtils.normalizeIpv4(normalizedHost) == null && isValidHostname(normalizedHost) : NetworkUtils.normalizeIpv4(normalizedHost) != null || isValidHostname(normalizedHost)) {
                        // The key is the protocol label plus the described host, so for one
                        // protocol, " dns.example " and "dns.example" collapse into the first
                        // entry, which keeps its place in the order.
                        if (seen.add(dnsServerConfig.protocol.label + ":" + describedHost)) {
                            result.add(DnsServerConfig.withHost(dnsServerConfig, describedHost));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A blank host gives an empty string. For DoH, a host that parses is replaced by its url form;
     * one that doesn't parse comes back trimmed and later fails the DoH check in normalizeServers.
     */
    public static String describeServer(DnsServerConfig server) {
        String trimmed = StringsKt.trim((CharSequence) server.host).toString();
        if (trimmed.length() == 0) {
            return "";
        }
        if (server.protocol == Protocol.dnsOverHttps) {
            ParsedDohUrl parsedDohUrl = parseDohUrl(trimmed);
            if ((parsedDohUrl != null ? parsedDohUrl.url : null) != null) {
                return parsedDohUrl.url;
            }
        }
        return trimmed;
    }

    /**
     * Accepts an https URL with or without its scheme. It returns null for another scheme such as
     * http, for user info, a fragment, an unparseable URI, or a host that is an IPv4 literal or
     * fails isValidHostname. Any other throwable leaves through rethrow unchanged.
     */
    public static ParsedDohUrl parseDohUrl(String value) {
        String url;
        URI uri;
        String scheme;
        String fragment;
        String path;
        try {
            String trimmed = StringsKt.trim((CharSequence) value).toString();
            if (trimmed.length() == 0) {
                return null;
            }
            boolean hasScheme = StringsKt.contains(trimmed, "://", false);
            try {
                if (hasScheme) {
                    url = trimmed;
                } else {
                    url = "https://" + trimmed;
                }
                uri = new URI(url);
            } catch (IllegalArgumentException | URISyntaxException unused) {
                return null;
            }
            String rawScheme = uri.getScheme();
            if (rawScheme != null) {
                scheme = rawScheme.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(scheme, "toLowerCase(...)");
            } else {
                scheme = null;
            }
            if (!Intrinsics.areEqual(scheme, "https")) {
                return null;
            }
            String userInfo = uri.getUserInfo();
            if (userInfo == null || userInfo.length() == 0) {
                fragment = uri.getFragment();
                if (fragment == null || fragment.length() == 0) {
                    String host = uri.getHost();
                    if (host != null && host.length() != 0 && NetworkUtils.normalizeIpv4(host) == null && isValidHostname(host)) {
                        // A bare host gets the default "/dns-query" path; anything more explicit keeps "/".
                        int explicitForm = 0;
                        if (hasScheme || StringsKt.contains(trimmed, '/', false) || StringsKt.contains(trimmed, '?', false) || StringsKt.contains(trimmed, ':', false)) {
                            explicitForm = 1;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(host);
                        // The authority carries a port only when one was written; the returned
                        // port still falls back to 443.
                        if (uri.getPort() >= 0) {
                            sb.append(':');
                            sb.append(uri.getPort());
                        }
                        String authority = sb.toString();
                        String rawPath = uri.getRawPath();
                        if (rawPath == null || rawPath.length() == 0) {
                            if (explicitForm != 0) {
                                path = "/";
                            } else {
                                path = "/dns-query";
                            }
                        } else {
                            path = uri.getRawPath();
                        }
                        String query;
                        String rawQuery = uri.getRawQuery();
                        if (rawQuery == null || rawQuery.length() == 0) {
                            query = "";
                        } else {
                            query = HashUtil.concat("?", uri.getRawQuery());
                        }
                        // The url keeps the shape of the input: a full https URL when a scheme was
                        // given, authority plus path when the input was explicit, and the host
                        // alone when bare. For dns.example:8443 the colon makes the input
                        // explicit, giving url dns.example:8443/ and port 8443.
                        if (hasScheme) {
                            url = HashUtil.concat("https://", authority, path, query);
                        } else if (explicitForm != 0) {
                            url = HashUtil.concat(authority, path, query);
                        } else {
                            url = host;
                        }
                        return new ParsedDohUrl(url, host, authority, HashUtil.concat(path, query), uri.getPort() >= 0 ? uri.getPort() : 443);
                    }
                }
            }
            return null;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The IPv4 addresses of host, in the order the system resolver gives them.
     */
    public static List<String> resolveIpv4HostnameCandidates(String host) throws UnknownHostException {
        List<String> candidates = new ArrayList<>();
        // getAllByName throws UnknownHostException when a name can't be resolved, and returns an
        // IP literal without a lookup. IPv6 results are dropped, so an IPv6-only name yields an
        // empty list, which resolveServers reports as an IOException.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address instanceof Inet4Address) {
                candidates.add(address.getHostAddress());
            }
        }
        return candidates;
    }

    /**
     * The unchecked cast to T lets a checked exception leave unwrapped and undeclared. The
     * RuntimeException return type lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
