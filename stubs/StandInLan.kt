/*
 * Stand-in for what the phone's OS reports of its network: Robolectric's ConnectivityManager has an
 * active network but no link properties. This reports the phone of the stand-in LAN (stubs/lan.sh):
 * its interface, its LAN address, a default route via the router, a DNS server and Wi-Fi, all taken
 * from stubs/lan.env.
 */
package info.tordarel.streamdesk

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import java.io.File
import java.net.InetAddress
import java.util.Properties
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object StandInLan {
    private val settings = Properties().apply { File("stubs/lan.env").reader().use(::load) }

    fun setting(name: String): String = settings.getProperty(name) ?: error("stubs/lan.env has no $name")

    /** Reports the phone's network, with the default route via gateway (the router unless told otherwise). */
    fun reportNetwork(context: Context, gateway: String = setting("ROUTER_LAN_IP")) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val phoneIf = setting("PHONE_IF")
        val properties = LinkProperties().apply {
            interfaceName = phoneIf
            addLinkAddress(LinkAddress(InetAddress.getByName(setting("PHONE_IP")), setting("LAN_PREFIX").toInt()))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(gateway), phoneIf))
            setDnsServers(listOf(InetAddress.getByName(setting("ROUTER_LAN_IP"))))
        }
        shadowOf(cm).setLinkProperties(network, properties)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, capabilities)
    }
}
