package lambda;

import kotlin.jvm.functions.Function0;

/**
 * A Function0 whose body is picked by kind. Kind 1 is the clock of the DNS route cooldown: the
 * current time in milliseconds, as a Long.
 */
public final class IndexedLambda implements Function0 {
    public final int kind;

    public IndexedLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 1:
                return Long.valueOf(System.currentTimeMillis());
            default:
                throw new IllegalStateException("No lambda of kind " + kind);
        }
    }
}
