package app.proxy2;

import java.util.function.IntUnaryOperator;

// Advances the port by one, wrapping back to 32000 once 65000 is reached.
public final class PortCycler implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int port) {
        // Any port of 65000 or more maps to 32000. For example, 64999 becomes 65000, and 65000
        // then becomes 32000.
        if (port >= 65000) return 32000;
        return port + 1;
    }
}
