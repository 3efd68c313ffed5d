/*
 * Immutable value holding the outcome of parsing a DNS response: either an IPv4 answer, or a
 * failure message marked as terminal or not. Equality and hashing use all three fields, so two
 * results with the same content compare equal.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class ParsedDnsResponse {

    /**
     * Null when the response gave no IPv4 answer or the mask dropped it.
     */
    public final String answerIpv4;
    public final String failureMessage;
    /**
     * Defaults to false, so a failure is non-terminal unless the caller passes true with bit 4
     * clear.
     */
    public final boolean terminalFailure;

    // Each set bit of defaultsMask leaves the matching argument at its default value.
    public ParsedDnsResponse(String answerIpv4, String failureMessage, boolean terminalFailure, int defaultsMask) {
        // The mask is applied before assignment. Bit 1 drops answerIpv4, bit 2 drops
        // failureMessage and bit 4 forces terminalFailure false. For example, defaultsMask = 5
        // keeps only failureMessage.
        answerIpv4 = (defaultsMask & 1) != 0 ? null : answerIpv4;
        failureMessage = (defaultsMask & 2) != 0 ? null : failureMessage;
        terminalFailure = (defaultsMask & 4) != 0 ? false : terminalFailure;
        this.answerIpv4 = answerIpv4;
        this.failureMessage = failureMessage;
        this.terminalFailure = terminalFailure;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ParsedDnsResponse)) {
            return false;
        }

        ParsedDnsResponse parsedDnsResponse = (ParsedDnsResponse)obj;
        if (!Intrinsics.areEqual(answerIpv4, parsedDnsResponse.answerIpv4)) {
            return false;
        }

        if (!Intrinsics.areEqual(failureMessage, parsedDnsResponse.failureMessage)) {
            return false;
        }

        // The boolean is compared last, after both strings; null strings only match other nulls.
        if (terminalFailure != parsedDnsResponse.terminalFailure)
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        String answerIpv4 = this.answerIpv4;
        int hashCode = 0;
        // Null fields count as 0. With both strings null and terminalFailure false, the result is
        // ((0 * 31 + 0) * 31) + Boolean.hashCode(false) = 1237.
        int hashCode2 = (answerIpv4 == null ? 0 : answerIpv4.hashCode()) * 31;
        String failureMessage = this.failureMessage;
        if (failureMessage != null) {
            hashCode = failureMessage.hashCode();
        }
        return Boolean.hashCode(terminalFailure) + ((hashCode2 + hashCode) * 31);
    }

    @Override
    public final String toString() {
        return util.HashUtil.startWith("ParsedDnsResponse(answerIpv4=", answerIpv4, ", failureMessage=", failureMessage, ", terminalFailure=")
            .append(terminalFailure).append(")").toString();
    }
}
