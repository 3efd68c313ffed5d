package app.proxy2;

/**
 * Switch table over ProxyErrorCode for ProxyFailureResponder: 1 = local service unavailable,
 * 2 = upstream timeout, 3 = DNS failure, 4 = network unreachable, 5 = upstream connect failure,
 * 0 = no specific reply.
 */
public final class ProxyErrorKindMap {
    public static final int[] $SwitchMap$app$proxy2$ProxyErrorCode = new int[ProxyErrorCode.values().length];

    static {
        $SwitchMap$app$proxy2$ProxyErrorCode[ProxyErrorCode.localServiceUnavailable.ordinal()] = 1;
        $SwitchMap$app$proxy2$ProxyErrorCode[ProxyErrorCode.upstreamTimeout.ordinal()] = 2;
        $SwitchMap$app$proxy2$ProxyErrorCode[ProxyErrorCode.dnsFailed.ordinal()] = 3;
        $SwitchMap$app$proxy2$ProxyErrorCode[ProxyErrorCode.networkUnreachable.ordinal()] = 4;
        $SwitchMap$app$proxy2$ProxyErrorCode[ProxyErrorCode.upstreamConnectFailed.ordinal()] = 5;
    }

    private ProxyErrorKindMap() {
    }
}
