package app.proxy2;

/**
 * The stage at which an upstream DNS attempt failed, logged as phase=label.
 */
public enum FailureStage {
    Connect("connect"),
    Tls("tls"),
    Exchange("exchange");

    public final String label;

    FailureStage(String label) {
        this.label = label;
    }
}
