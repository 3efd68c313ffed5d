package io.github.evokelektrique.tunnelforge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the Android host. Not run by a plain `mvn test` (the name does not
 * match surefire's test patterns); the README starts one method at a time, e.g.
 * {@code mvn test -Dtest=Launcher#vpn -Dsurefire.failIfNoSpecifiedTests=false -Dseconds=60}.
 * Settings come from system properties; every server they name is on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static int seconds() {
        return Integer.getInteger("seconds", 30);
    }

    @Test
    public void vpn() throws Exception {
        // VPN mode (TunnelVpnService)
    }

    @Test
    public void proxy() throws Exception {
        // proxy-only mode (ProxyTunnelService)
    }

    @Test
    public void storage() throws Exception {
        // secure storage ciphers, migration, keyset
    }

    @Test
    public void share() throws Exception {
        // sharing text and files
    }

    @Test
    public void window() throws Exception {
        // window layout and the tunnel run coroutine
    }
}
