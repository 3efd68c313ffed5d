package app.proxy2;

import java.io.IOException;

/**
 * An upstream DNS failure tagged with the stage it happened in.
 */
public final class UpstreamException extends IOException {
    public final FailureStage stage;

    public UpstreamException(FailureStage stage, String message, Throwable cause) {
        super(message, cause);
        this.stage = stage;
    }
}
