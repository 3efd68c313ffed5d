/*
 * Immutable value carrying the message of a failure that may be retried, with equality, hashing
 * and text form all based on that one message.
 */
package app.proxy2;

import kotlin.jvm.internal.Intrinsics;

public final class RetryableFailure {

    public final String message;

    /**
     * The message must be non-null; that lets hashCode call message.hashCode() without a null
     * check.
     */
    public RetryableFailure(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RetryableFailure)) {
            return false;
        }

        if (!Intrinsics.areEqual(message, ((RetryableFailure)obj).message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Equal messages give equal hashes, matching equals.
        return message.hashCode();
    }

    @Override
    public final String toString() {
        return util.HashUtil.concat("RetryableFailure(message=", message, ")");
    }
}
