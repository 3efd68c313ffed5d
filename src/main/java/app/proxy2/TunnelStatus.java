package app.proxy2;

/**
 * A local network entry. Lists of them sort by type rank, then preferred first, available first,
 * then label and detail (MappingFunction cases 7 to 11).
 */
public final class TunnelStatus {
    public final NetworkType type;
    public final boolean preferred;
    public final boolean available;
    public final String label;
    public final String detail;

    public TunnelStatus(NetworkType type, boolean preferred, boolean available, String label, String detail) {
        this.type = type;
        this.preferred = preferred;
        this.available = available;
        this.label = label;
        this.detail = detail;
    }
}
