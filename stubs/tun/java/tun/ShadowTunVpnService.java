/*
 * Part of the tun stand-in (see TunDevice), registered in src/test/resources/robolectric.properties:
 * Robolectric's VpnService shadow protects Sockets, and this one DatagramSockets too, which the real
 * method cannot do under Robolectric (it asks for a descriptor only Android's libcore has). Both
 * are true to this tun: no socket of the service's relay is routed into it. On the test class path
 * only.
 */
package tun;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
