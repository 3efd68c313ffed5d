/*
 * Immutable result carrying a failure message. Equality, hashCode and toString all depend only on
 * that message, so two failures with the same text compare equal.
 */
package app.proxy2;

import java.util.Objects;

public final class TerminalFailure {
    public final String message;

    public TerminalFailure(String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TerminalFailure)) {
            return false;
        }
        TerminalFailure failure = (TerminalFailure) obj;
        if (Objects.equals(this.message, failure.message)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Agrees with equals, which compares only message.
        return this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "TerminalFailure(message=" + this.message + ")";
    }
}
