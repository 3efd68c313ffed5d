package app.proxy2;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

/**
 * Redacts secrets and host names from log entries before they reach logcat or the Dart side.
 * Secret values and URL credentials become "[REDACTED]", hosts become "[REDACTED_HOST]" with their
 * scheme, port and path kept. Loopback, private and tunnel addresses stay, and so do dotted names
 * that are no hosts (class names, source files). Line breaks are kept.
 */
public final class LogRedactor {
    private static final String[] SECRET_KEYS = {"password", "passwd", "secret", "token", "apikey", "api_key", "authorization", "auth", "psk", "privatekey", "private_key", "cookie", "key"};
    private static final String[] HOST_KEYS = {"hostname", "host", "server", "sni", "domain", "upstream", "target", "endpoint", "url"};
    private static final String VALUE = "([^\\s,;&\"'()]+)";

    private static final Regex CREDENTIALS_RULE = new Regex("([a-zA-Z][a-zA-Z0-9+.-]*://)([^/@\\s:]+):([^/@\\s]+)@");
    private static final Regex SECRET_RULE = new Regex("\\b(" + alternation(SECRET_KEYS) + ")(\\s*[=:]\\s*)" + VALUE, RegexOption.IGNORE_CASE);
    private static final Regex HOST_RULE = new Regex("\\b(" + alternation(HOST_KEYS) + ")(\\s*[=:]\\s*)" + VALUE, RegexOption.IGNORE_CASE);
    private static final Regex BARE_HOST_RULE = new Regex("(?<![\\w.\\[-])(?<![^/]/)(?:\\d{1,3}(?:\\.\\d{1,3}){3}|(?:[A-Za-z0-9-]+\\.)+[A-Za-z][A-Za-z0-9-]*)(?::\\d{1,5})?(?![\\w-]|\\.\\w)");
    // Optional scheme and credentials, the host (bracketed for IPv6), then port, path and the rest.
    private static final Pattern URL_PARTS = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://(?:[^@/]*@)?)?(\\[[^\\]]*\\]|[^/:?#]*)(.*)$", Pattern.DOTALL);
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}");

    private LogRedactor() {
    }

    private static String alternation(String[] keys) {
        return CollectionsKt.joinToString(ArraysKt.asList(keys), "|", "", "", -1, "...", new MappingFunction(0));
    }

    /** Returns the entry with credentials, secret values and hosts redacted. */
    public static String redact(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        BinaryFunctionSwitch credentials = new BinaryFunctionSwitch(0);
        String redacted = CREDENTIALS_RULE.replace(text, (MatchResult match) -> {
            List<String> groups = match.getGroupValues();
            return groups.get(1) + credentials.invoke(groups.get(2), groups.get(3)) + "@";
        });
        redacted = SECRET_RULE.replace(redacted, new MappingFunction(1));
        redacted = HOST_RULE.replace(redacted, new MappingFunction(2));
        return BARE_HOST_RULE.replace(redacted, new MappingFunction(3));
    }

    /**
     * The replacement for the value of a host-valued key, or null when the value stays (exempt, or
     * already redacted).
     */
    public static String replacementFor(String key, String host) {
        String hostPart = hostOf(host);
        if (hostPart.isEmpty() || hostPart.startsWith("[REDACTED") || isExempt(hostPart)) {
            return null;
        }
        return redactHost(hostPart, "[REDACTED_HOST]");
    }

    /** Puts replacement in place of the host in text, keeping its scheme, port and path. */
    public static String applyRedaction(String text, String replacement) {
        Matcher matcher = URL_PARTS.matcher(text);
        if (!matcher.matches()) {
            return replacement;
        }
        return (matcher.group(1) == null ? "" : matcher.group(1)) + replacement + matcher.group(3);
    }

    /** Loopback, unspecified, private and tunnel addresses, and dotted names that are no hosts. */
    public static boolean isExempt(String value) {
        String host = hostOf(value);
        String lower = host.toLowerCase(Locale.ROOT);
        if (lower.equals("localhost") || lower.endsWith(".localhost") || lower.equals("[::1]")) {
            return true;
        }
        Matcher ipv4 = IPV4.matcher(host);
        if (ipv4.matches()) {
            int a = Integer.parseInt(ipv4.group(1));
            int b = Integer.parseInt(ipv4.group(2));
            return a == 127 || a == 0 || a == 10 || (a == 172 && b >= 16 && b < 32) || (a == 192 && b == 168) || (a == 198 && (b == 18 || b == 19));
        }
        // Class and member names carry capitals; source file names end in a source extension.
        return !host.equals(lower) || lower.endsWith(".kt") || lower.endsWith(".java");
    }

    /** The placeholder for a host that is to be hidden; an exempt host stays as it is. */
    public static String redactHost(String host, String placeholder) {
        return isExempt(host) ? host : placeholder;
    }

    private static String hostOf(String value) {
        Matcher matcher = URL_PARTS.matcher(value);
        return matcher.matches() ? matcher.group(2) : value;
    }
}
