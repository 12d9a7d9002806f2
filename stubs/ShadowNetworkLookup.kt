/*
 * Stand-in for the one member of Android's Network that Robolectric lacks: getAllByName, which on a
 * phone resolves a name on that network, hands the name on to the JVM's resolver. In the phone's
 * namespace of the stand-in LAN that reads its hosts file. Registered in robolectric.properties;
 * the rest of Robolectric's ShadowNetwork stays.
 */
package info.tordarel.streamdesk

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
