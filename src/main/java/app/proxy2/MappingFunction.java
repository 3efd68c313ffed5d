/*
 * Implements one Kotlin single-argument function, with the body picked by caseIndex. Its cases
 * cover regex quoting, rewriting regex matches for log redaction through LogRedactor, and
 * resolving a host name to an address list. Others describe DNS server configs, derive integer
 * sort keys and text fields from TunnelStatus, render a byte as unsigned decimal, lower-case a
 * header name, or reject an UpstreamServer. The whole switch runs in one try, so errors such as
 * UnknownHostException or the case 17 IOException reach the caller unchanged through rethrow.
 */
package app.proxy2;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

// Several single-argument lambdas merged into one class; caseIndex selects the body.
public final class MappingFunction implements Function1 {
    public final int caseIndex;

    public MappingFunction(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public final Object invoke(Object p1) {
        try {
            switch (caseIndex) {
                case 0: {
                    String it = (String) p1;
                    // Pattern.quote makes the text match literally, so "a.b" matches only "a.b"
                    // and not "axb".
                    String quote = java.util.regex.Pattern.quote(it);
                    return quote;
                }
                case 1: {
                    MatchResult match = (MatchResult) p1;
                    // Groups 1 and 2 are kept and the constant string replaces everything in the
                    // match after them.
                    Object keyPart = match.getGroupValues().get(1);
                    Object separatorPart = match.getGroupValues().get(2);
                    return "" + keyPart + separatorPart + "[REDACTED]";
                }
                case 2: {
                    MatchResult match = (MatchResult) p1;
                    String key = (String) match.getGroupValues().get(1);
                    String sep = (String) match.getGroupValues().get(2);
                    String host = (String) match.getGroupValues().get(3);
                    // A null from replacementFor means the whole match is returned unchanged;
                    // otherwise key and separator are kept and only the host part is redacted.
                    String canonicalHost = LogRedactor.replacementFor(key, host);
                    return canonicalHost == null ? match.getValue() : util.HashUtil.concat(key, sep, LogRedactor.applyRedaction(host, canonicalHost));
                }
                case 3: {
                    MatchResult match = (MatchResult) p1;
                    // Exempt matches pass through untouched; others have their text redacted with
                    // redactHost's result, using "[REDACTED_HOST]" as the placeholder.
                    return LogRedactor.isExempt(match.getValue()) ? match.getValue() : LogRedactor.applyRedaction(match.getValue(), LogRedactor.redactHost(match.getValue(), "[REDACTED_HOST]"));
                }
                case 4: {
                    String host = (String) p1;
                    // getAllByName does a blocking lookup and throws UnknownHostException when the
                    // name cannot be resolved; cases 4 and 5 are identical.
                    java.net.InetAddress[] inetAddressArr = java.net.InetAddress.getAllByName(host);
                    return ArraysKt.toList(inetAddressArr);
                }
                case 5: {
                    String host = (String) p1;
                    java.net.InetAddress[] inetAddressArr = java.net.InetAddress.getAllByName(host);
                    return ArraysKt.toList(inetAddressArr);
                }
                case 6: {
                    DnsServerConfig route = (DnsServerConfig) p1;
                    // A host h with protocol label L renders as "h[L]"; case 16 produces the same
                    // text.
                    return route.host + "[" + route.protocol.label + "]";
                }
                case 7: {
                    TunnelStatus status = (TunnelStatus) p1;
                    // Each of the five ordinals maps to the same number, 0 to 4; any further
                    // ordinal throws NoWhenBranchMatchedException.
                    switch (status.type.ordinal()) {
                        case 0:
                            return 0;
                        case 1:
                            return 1;
                        case 2:
                            return 2;
                        case 3:
                            return 3;
                        case 4:
                            return 4;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                }
                case 8: {
                    TunnelStatus status = (TunnelStatus) p1;
                    // true maps to 0 and false to 1, so in an ascending order on this key
                    // preferred entries come first; case 9 does the same for available.
                    return status.preferred ? 0 : 1;
                }
                case 9: {
                    TunnelStatus status = (TunnelStatus) p1;
                    return status.available ? 0 : 1;
                }
                case 10: {
                    TunnelStatus status = (TunnelStatus) p1;
                    return status.label;
                }
                case 11: {
                    TunnelStatus status = (TunnelStatus) p1;
                    return status.detail;
                }
                case 12: {
                    return Unit.INSTANCE;
                }
                case 13: {
                    byte b = ((Byte) p1).byteValue();
                    // Masking with 255 reads the signed byte as 0 to 255, so byte -1 gives "255"
                    // rather than "-1".
                    return String.valueOf(b & 255);
                }
                case 14: {
                    byte b = ((Byte) p1).byteValue();
                    return String.valueOf(b & 255);
                }
                case 15: {
                    HttpHeader header = (HttpHeader) p1;
                    // Locale.ROOT keeps the result independent of the device locale, which matters
                    // for letters such as "I" under Turkish rules.
                    String lower = header.name.toLowerCase(java.util.Locale.ROOT);
                    return lower;
                }
                case 16: {
                    DnsServerConfig route = (DnsServerConfig) p1;
                    return route.host + "[" + route.protocol.label + "]";
                }
                case 17: {
                    UpstreamServer server = (UpstreamServer) p1;
                    // Always throws whatever the server holds; the cast runs first, so a
                    // non-UpstreamServer argument gets ClassCastException instead.
                    throw new java.io.IOException("Only DNS-over-UDP is supported in proxy-only gVisor resolver.");
                }
                default: {
                    DnsServerConfig config = (DnsServerConfig) p1;
                    // The default branch serves caseIndex 18 and also any other value not listed
                    // above, negative ones included.
                    return DnsServerUtils.describeServer(config);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from a method that cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
