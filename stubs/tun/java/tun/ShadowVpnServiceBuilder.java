/*
 * Stand-in for the tun interface that VpnService.Builder.establish() creates (these machines have
 * no tun device, and the real Builder cannot run under Robolectric): a Robolectric shadow of the
 * Builder, registered in src/test/resources/robolectric.properties. The address given to the
 * Builder becomes the device's address, and establish() hands the service TunDevice's end of the
 * tun. On the test class path only.
 */
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        TunDevice.address = address;
        return builder;
    }

    /** Every route goes into the tun, as with the services' single 0.0.0.0/0. */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        return TunDevice.open();
    }
}
