/*
 * Finds the device's active IPv4 network and its default gateway, then asks the gateway to forward
 * a public UDP port to a local port, trying PCP first, then NAT-PMP, then UPnP IGD. mapCandidate
 * uses this to turn an ICE host candidate into a server-reflexive candidate that points at the
 * public address. The first mapping that works is stored as a Lease in the shared leases map,
 * keyed by its id. A background thread renews every stored lease, and release or close deletes
 * them at the gateway. runProbe drives the same mapping functions plus STUN binding queries to
 * build readable diagnostic lines, and removes its test mappings at once. Every socket and HTTP
 * connection is bound to the Network returned by networkContext, which is read afresh for each
 * probe and each candidate.
 */
package info.tordarel.streamdesk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Natywny adapter NAT/ICE dla Androida: bindowanie UDP do bieżącej sieci,
 * PCP -> NAT-PMP -> UPnP shadow candidate oraz diagnostyka PCP/NAT-PMP/UPnP.
 */
class NatTraversal(private val context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Supplies PCP nonces, STUN transaction ids and the random external ports asked for in
     * requests.
     */
    private val random = SecureRandom()
    /**
     * A single thread, so renewals run one at a time and never overlap; close shuts it down.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * A concurrent map, because mapCandidate and release change it on caller threads while the
     * renewal thread reads it.
     */
    private val leases = ConcurrentHashMap<String, Lease>()

    /**
     * Renewing every 240 s with a 600 s lifetime keeps a lease alive through one failed renewal:
     * the last good renewal still covers the next attempt at 480 s. Each run works on a snapshot
     * list, and an exception from one lease does not stop the others.
     */
    init {
        // Odnawianie aktywnych mapowań co 240 s (czas życia 600 s).
        worker.scheduleAtFixedRate(
            { leases.values.toList().forEach { try { renew(it) } catch (e: Exception) { } } },
            240, 240, TimeUnit.SECONDS
        )
    }

    /**
     * Returns diagnostic lines in order: network, DNS, one line per STUN server, a NAT-behaviour
     * hint, then one line each for PCP, NAT-PMP and UPnP. A failure in one step becomes a line,
     * and only a missing network or a failed socket ends the list early.
     */
    fun runProbe(): List<String> {
        val lines = mutableListOf<String>()
        val net = try {
            networkContext()
        } catch (e: Exception) {
            return listOf("Sieć Androida: ${errorText(e)}")
        }
        lines += "Sieć: ${net.label}, lokalny IPv4 ${net.local.hostAddress}, brama ${net.gateway.hostAddress}"
        if (net.dns.isNotEmpty()) lines += "DNS: ${net.dns.joinToString()}"

        // The OS picks the local port, and one socket serves all STUN queries, so the public
        // mappings can be compared for the same source port.
        val socket = try {
            DatagramSocket(InetSocketAddress(net.local, 0))
        } catch (e: Exception) {
            return lines + "UDP socket: ${errorText(e)}"
        }
        val port = socket.localPort
        try {
            net.network?.bindSocket(socket)
            val stunHosts = listOf(
                "stun.cloudflare.com" to 3478,
                "stun.l.google.com" to 19302,
                "stun1.l.google.com" to 19302,
                "global.stun.twilio.com" to 3478
            )
            val stunResults = mutableListOf<Triple<String, InetAddress, Pair<String, Int>>>()
            for ((host, remotePort) in stunHosts) {
                try {
                    val (server, mapped) = stunBinding(net, socket, host, remotePort)
                    stunResults += Triple(host, server, mapped)
                    lines += "STUN $host:$remotePort (${server.hostAddress}) → ${mapped.first}:${mapped.second}"
                } catch (e: Exception) {
                    lines += "STUN $host:$remotePort: ${errorText(e)}"
                }
            }
            // Servers are deduplicated by resolved IP, so two hostnames that lead to one machine
            // are not counted as two observers.
            val uniqueServers = stunResults.distinctBy { it.second.hostAddress }
            if (uniqueServers.size >= 2) {
                val distinctMappings = uniqueServers.map { it.third }.distinct()
                if (distinctMappings.size == 1) lines += "Wskazówka NAT: ten sam publiczny adres:port dla ${uniqueServers.size} różnych serwerów STUN; mapowanie wygląda na endpoint-independent (sprzyja UDP hole punching)."
                else lines += "Wskazówka NAT: publiczny adres:port zmienia się między serwerami STUN; możliwe mapowanie zależne od celu, co utrudnia UDP hole punching."
            } else {
                lines += "Wskazówka NAT: za mało odpowiedzi z różnych serwerów STUN, by ocenić zachowanie mapowania."
            }
            lines += "UDP hole punching: wymaga równoczesnej próby drugiego peera; rzeczywisty wynik pary sprawdzaj w logu ICE aktywnego połączenia (wybrana para P2P/TURN)."

            // Test mappings use a 90 s lifetime and are removed at once. They never enter leases,
            // so the renewal thread never touches them.
            try {
                val mapped = mapPcp(net, net.local, port, 90)
                lines += "PCP MAP: OK → ${mapped.address}:${mapped.port} (testowe mapowanie usunięte)"
                remove(mapped.lease)
            } catch (e: Exception) {
                lines += "PCP MAP: ${errorText(e)}"
            }
            try {
                val mapped = mapNatPmp(net, net.local, port, 90)
                lines += "NAT-PMP: OK → ${mapped.address}:${mapped.port} (testowe mapowanie usunięte)"
                remove(mapped.lease)
            } catch (e: Exception) {
                lines += "NAT-PMP: ${errorText(e)}"
            }
            try {
                val mapped = mapUpnp(net, net.local, port, 90)
                lines += "UPnP IGD: OK → ${mapped.address}:${mapped.port} (testowe mapowanie usunięte)"
                remove(mapped.lease)
            } catch (e: Exception) {
                lines += "UPnP IGD: ${errorText(e)}"
            }
        } finally {
            socket.close()
        }
        return lines
    }

    /**
     * Returns null when the input is not a UDP host candidate for component 1 that can be mapped.
     * It throws when no method can map it, or when networkContext fails. On success it returns the
     * method, the public address and port, the mappingId needed by release, and a new candidate
     * object.
     */
    fun mapCandidate(candidate: JSONObject): JSONObject? {
        val line = candidate.optString("candidate", "").trim().removePrefix("a=")
        val fields = line.split(Regex("\\s+"))
        if (fields.size < 8 || !fields[0].startsWith("candidate:") || fields[1] != "1" || !fields[2].equals("udp", true) || !fields[7].equals("host", true)) return null
        val port = fields[5].toIntOrNull() ?: return null
        // Ports below 1024 are rejected, as is any port above 65535.
        if (port !in 1024..65535) return null
        val net = networkContext()
        // If the candidate address is not IPv4, or cannot be resolved, the mapping targets the
        // network's own local IPv4 instead.
        val local = parseIpv4(fields[4]) ?: net.local
        var last: Exception? = null
        // Order of preference is PCP, then NAT-PMP, then UPnP. A failure is only recorded, so the
        // next method is tried.
        for (method in listOf(::mapPcp, ::mapNatPmp, ::mapUpnp)) {
            try {
                val mapped = method(net, local, port, 600)
                // The lease is stored before the JSON is built, so the 600 s mapping is renewed
                // from now on and can be released by its id.
                leases[mapped.lease.id] = mapped.lease
                // The new candidate gets one less than the host priority, with a floor of 1. A
                // priority of 2122260223 becomes 2122260222, and a missing or unparsable priority
                // becomes 1.
                val priority = (fields[3].toIntOrNull() ?: 1).coerceAtLeast(2) - 1
                // raddr and rport carry the original host address and port. The foundation
                // "sd<port>" differs for each mapped port.
                val mappedLine = "candidate:sd${mapped.port} 1 udp $priority ${mapped.address} ${mapped.port} typ srflx raddr ${local.hostAddress} rport $port generation 0"
                return JSONObject()
                    .put("method", mapped.lease.method)
                    .put("address", mapped.address)
                    .put("port", mapped.port)
                    .put("mappingId", mapped.lease.id)
                    .put("candidate", JSONObject()
                        .put("candidate", mappedLine)
                        .put("sdpMid", candidate.optString("sdpMid", "0"))
                        .put("sdpMLineIndex", candidate.optInt("sdpMLineIndex", 0)))
            } catch (t: Exception) {
                last = t
            }
        }
        // Only the last method's exception reaches the caller.
        throw last ?: IllegalStateException("Brak dostępnej metody mapowania")
    }

    /**
     * Removing the lease from the map first stops renewals even if the gateway delete fails. An
     * unknown or already released id does nothing.
     */
    fun release(id: String) {
        val lease = leases.remove(id) ?: return
        try {
            remove(lease)
        } catch (e: Exception) {
        }
    }

    /**
     * Releases a snapshot of all ids, then stops the renewal thread. shutdownNow interrupts a
     * renewal that is running.
     */
    fun close() {
        leases.keys.toList().forEach(::release)
        worker.shutdownNow()
    }

    /**
     * Throws IllegalStateException with a readable message when there is no active network, no
     * usable IPv4 address or no IPv4 default-route gateway.
     */
    private fun networkContext(): Net {
        val network = cm.activeNetwork ?: throw IllegalStateException("Android nie ma aktywnej sieci")
        val props = cm.getLinkProperties(network) ?: throw IllegalStateException("Android nie ma aktywnej sieci")
        // The first IPv4 address that is neither loopback nor link-local wins.
        val local = props.linkAddresses.mapNotNull { it.address as? Inet4Address }
            .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?: throw IllegalStateException("Aktywna sieć nie ma lokalnego IPv4")
        val gateway = props.routes.firstNotNullOfOrNull { route ->
            if (route.isDefaultRoute) route.gateway as? Inet4Address else null
        } ?: throw IllegalStateException("Nie znaleziono bramy IPv4; możliwy VPN lub IPv6-only")
        val caps = cm.getNetworkCapabilities(network)
        // Transports are checked in this order, so a network that reports several transports gets
        // the first matching label.
        val label = when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "Wi-Fi"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "sieć komórkowa"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
            else -> props.interfaceName ?: "sieć aktywna"
        }
        // DNS servers are kept only as strings, for display in runProbe.
        return Net(network, local, gateway, label, props.dnsServers.mapNotNull { it.hostAddress })
    }

    /**
     * Sends one datagram from a fresh ephemeral socket and returns the first datagram that
     * arrives, trimmed to its length. It does not check who sent it. If nothing arrives within
     * timeout ms (1200 by default), receive throws SocketTimeoutException.
     */
    private fun exchange(net: Net, host: InetAddress, port: Int, request: ByteArray, timeout: Int = 1200): ByteArray {
        val socket = DatagramSocket(null)
        try {
            socket.reuseAddress = true
            // Binding to the local IPv4 and then to the Network makes the request leave through
            // the active network's interface.
            socket.bind(InetSocketAddress(net.local, 0))
            net.network?.bindSocket(socket)
            socket.soTimeout = timeout
            socket.send(DatagramPacket(request, request.size, host, port))
            val buffer = ByteArray(2048)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            return packet.data.copyOf(packet.length)
        } finally {
            socket.close()
        }
    }

    /**
     * Sends a PCP MAP request to the gateway on port 5351 and checks the version, opcode, result
     * code and echoed nonce. It returns the external address and the port the gateway actually
     * assigned, which may differ from the suggested one.
     */
    private fun mapPcp(net: Net, local: Inet4Address, port: Int, lifetime: Int): Mapped {
        val nonce = ByteArray(12).also(random::nextBytes)
        // The suggested external port falls in 49152..65535. Values above 32767 wrap to a negative
        // Short but keep the same 16 bits on the wire.
        val externalPort = random.nextInt(16384) + 49152
        // The 60-byte layout is: version 2, opcode 1, reserved, lifetime, client IP as
        // ::ffff:a.b.c.d (bytes 0–23); nonce (24–35); protocol 17 for UDP and 3 reserved bytes
        // (36–39); internal port (40–41); suggested external port (42–43); and a zero suggested
        // address (44–59).
        val request = ByteBuffer.allocate(60).order(ByteOrder.BIG_ENDIAN).apply {
            put(2); put(1); putShort(0); putInt(lifetime)
            put(ipv4Mapped(local)); put(nonce)
            put(17); put(byteArrayOf(0, 0, 0)); putShort(port.toShort()); putShort(externalPort.toShort()); put(ByteArray(16))
        }.array()
        val response = exchange(net, net.gateway, 5351, request)
        // The top bit of byte 1 marks a response, so it is masked off before the opcode is
        // compared with 1.
        if (response.size < 60 || response[0].toInt() != 2 || (response[1].toInt() and 0x7f) != 1)
            throw IllegalStateException("brak poprawnej odpowiedzi PCP")
        val result = response[3].toInt() and 0xff
        if (result != 0) throw IllegalStateException("PCP MAP result=$result")
        // The reply must echo this request's nonce at bytes 24–35; otherwise it belongs to a
        // different request.
        if (!response.copyOfRange(24, 36).contentEquals(nonce)) throw IllegalStateException("PCP nonce nie pasuje")
        // Response offsets match the request layout: assigned port at 42 and external address at
        // 44–59, read from the last four bytes of the IPv4-mapped form.
        val external = decodeMappedIpv4(response.copyOfRange(44, 60))
        val mappedPort = ByteBuffer.wrap(response, 42, 2).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff
        if (external == "0.0.0.0" || mappedPort == 0) throw IllegalStateException("PCP zwrócił pusty adres/port")
        // The id holds internal address, internal port and mapped port for readability. The random
        // UUID keeps it unique even when the same ports are mapped again.
        val id = "pcp:${local.hostAddress}:$port:$mappedPort:${UUID.randomUUID()}"
        return Mapped(external, mappedPort, Lease(id, "PCP", net, local, port, external, mappedPort, nonce))
    }

    /**
     * Takes two round trips. Opcode 0 asks for the external address (reply opcode 128, IP in bytes
     * 8–11), then opcode 1 maps UDP (reply opcode 129, result at bytes 2–3, mapped external port
     * at bytes 10–11).
     */
    private fun mapNatPmp(net: Net, local: Inet4Address, port: Int, lifetime: Int): Mapped {
        val external = exchange(net, net.gateway, 5351, byteArrayOf(0, 0))
        if (external.size < 12 || (external[1].toInt() and 0xff) != 128) throw IllegalStateException("brak odpowiedzi NAT-PMP")
        val resultExternal = u16(external, 2)
        if (resultExternal != 0) throw IllegalStateException("NAT-PMP address result=$resultExternal")
        val externalIp = external.copyOfRange(8, 12).joinToString(".") { (it.toInt() and 0xff).toString() }
        if (externalIp == "0.0.0.0") throw IllegalStateException("NAT-PMP nie zwrócił adresu zewnętrznego")
        val requestedExternal = random.nextInt(16384) + 49152
        // The 12-byte request is: version 0, opcode 1, reserved, internal port, suggested external
        // port, lifetime in seconds.
        val request = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).put(0).put(1)
            .putShort(0).putShort(port.toShort()).putShort(requestedExternal.toShort()).putInt(lifetime).array()
        val response = exchange(net, net.gateway, 5351, request)
        if (response.size < 16 || (response[1].toInt() and 0xff) != 129) throw IllegalStateException("brak odpowiedzi NAT-PMP MAP")
        val result = u16(response, 2)
        if (result != 0) throw IllegalStateException("NAT-PMP MAP result=$result")
        val mappedPort = u16(response, 10)
        if (mappedPort == 0) throw IllegalStateException("NAT-PMP zwrócił port 0")
        val id = "pmp:${local.hostAddress}:$port:$mappedPort:${UUID.randomUUID()}"
        return Mapped(externalIp, mappedPort, Lease(id, "NAT-PMP", net, local, port, externalIp, mappedPort))
    }

    /**
     * Discovers the gateway through SSDP and asks it for the WAN address, rejecting 0.0.0.0. It
     * then adds a UDP mapping, and the UpnpControl it found is stored in the lease for later
     * renewals and deletes.
     */
    private fun mapUpnp(net: Net, local: Inet4Address, port: Int, lifetime: Int): Mapped {
        val igd = discoverUpnp(net)
        val external = extractXml(soap(net, igd, "GetExternalIPAddress", ""), "NewExternalIPAddress")
            ?: throw IllegalStateException("UPnP nie podał adresu WAN")
        if (external == "0.0.0.0") throw IllegalStateException("UPnP zwrócił 0.0.0.0")
        // The external port is chosen here, and the AddPortMapping reply is not parsed. The number
        // reported and stored is therefore the one requested.
        val externalPort = random.nextInt(16384) + 49152
        val args = "<NewRemoteHost></NewRemoteHost><NewExternalPort>$externalPort</NewExternalPort>" +
            "<NewProtocol>UDP</NewProtocol><NewInternalPort>$port</NewInternalPort>" +
            "<NewInternalClient>${local.hostAddress}</NewInternalClient><NewEnabled>1</NewEnabled>" +
            "<NewPortMappingDescription>StreamDesk Android ICE</NewPortMappingDescription><NewLeaseDuration>$lifetime</NewLeaseDuration>"
        soap(net, igd, "AddPortMapping", args)
        val id = "upnp:${local.hostAddress}:$port:$externalPort:${UUID.randomUUID()}"
        return Mapped(external, externalPort, Lease(id, "UPnP IGD", net, local, port, external, externalPort, upnp = igd))
    }

    /**
     * Re-sends the original request with a 600 s lifetime, keyed by the method name stored in the
     * lease. An unknown method is skipped.
     */
    private fun renew(lease: Lease) = when (lease.method) {
        "PCP" -> pcpRequest(lease, 600)
        "NAT-PMP" -> natPmpRequest(lease, 600)
        "UPnP IGD" -> upnpAdd(lease, 600)
        else -> Unit
    }

    /**
     * PCP and NAT-PMP delete a mapping by sending the same request with lifetime 0. UPnP uses
     * DeletePortMapping with the stored external port, and a lease with no UpnpControl is skipped.
     */
    private fun remove(lease: Lease) {
        when (lease.method) {
            "PCP" -> pcpRequest(lease, 0)
            "NAT-PMP" -> natPmpRequest(lease, 0)
            "UPnP IGD" -> {
                val igd = lease.upnp ?: return
                soap(lease.net, igd, "DeletePortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>${lease.externalPort}</NewExternalPort><NewProtocol>UDP</NewProtocol>")
            }
        }
    }

    /**
     * Reuses the lease's nonce, internal port and external port, so the gateway sees the same
     * mapping as before. The reply is not checked; only a timeout raises an exception.
     */
    private fun pcpRequest(lease: Lease, lifetime: Int) {
        val nonce = lease.nonce ?: return
        val request = ByteBuffer.allocate(60).order(ByteOrder.BIG_ENDIAN)
        request.put(2).put(1).putShort(0).putInt(lifetime)
        request.put(ipv4Mapped(lease.internalIp)).put(nonce).put(17).put(byteArrayOf(0, 0, 0))
        request.putShort(lease.internalPort.toShort()).putShort(lease.externalPort.toShort()).put(ByteArray(16))
        exchange(lease.net, lease.net.gateway, 5351, request.array())
    }

    /**
     * Builds the same 12-byte opcode-1 request as mapNatPmp, but with the stored external port and
     * the given lifetime. The reply is ignored.
     */
    private fun natPmpRequest(lease: Lease, lifetime: Int) {
        val request = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).put(0).put(1)
            .putShort(0).putShort(lease.internalPort.toShort()).putShort(lease.externalPort.toShort()).putInt(lifetime).array()
        exchange(lease.net, lease.net.gateway, 5351, request)
    }

    /**
     * AddPortMapping with the stored external port extends the existing UPnP mapping by the given
     * lifetime.
     */
    private fun upnpAdd(lease: Lease, lifetime: Int) {
        val igd = lease.upnp ?: return
        val args = "<NewRemoteHost></NewRemoteHost><NewExternalPort>${lease.externalPort}</NewExternalPort>" +
            "<NewProtocol>UDP</NewProtocol><NewInternalPort>${lease.internalPort}</NewInternalPort>" +
            "<NewInternalClient>${lease.internalIp.hostAddress}</NewInternalClient><NewEnabled>1</NewEnabled>" +
            "<NewPortMappingDescription>StreamDesk Android ICE</NewPortMappingDescription><NewLeaseDuration>$lifetime</NewLeaseDuration>"
        soap(lease.net, igd, "AddPortMapping", args)
    }

    /**
     * Finds the IGD control endpoint: it multicasts an SSDP M-SEARCH, fetches the description at
     * the first LOCATION it receives, and picks the first WANIPConnection or WANPPPConnection
     * service. Throws if any step finds nothing.
     */
    private fun discoverUpnp(net: Net): UpnpControl {
        // Non-reference-counted, so the single release in finally always drops the lock. It is
        // held only while discovery runs.
        val multicastLock = wifi.createMulticastLock("streamdesk-upnp-discovery").apply {
            setReferenceCounted(false)
            acquire()
        }
        try {
            MulticastSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(net.local, 0))
                net.network?.bindSocket(socket)
                // Each receive waits at most 250 ms, so the 1800 ms deadline is checked regularly
                // even when no reply arrives.
                socket.soTimeout = 250
                val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n"
                val data = search.toByteArray()
                socket.send(DatagramPacket(data, data.size, InetAddress.getByName("239.255.255.250"), 1900))
                val deadline = System.currentTimeMillis() + 1800
                var location: String? = null
                // Zbieranie odpowiedzi SSDP do pierwszego nagłówka LOCATION albo upływu czasu.
                while (System.currentTimeMillis() < deadline && location == null) {
                    try {
                        val buffer = ByteArray(4096)
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        val text = String(packet.data, 0, packet.length)
                        // Takes whatever follows "LOCATION:" up to the end of the line, matched
                        // case-insensitively, from the first reply that has it.
                        location = text.lineSequence().firstOrNull { it.startsWith("LOCATION:", true) }?.substringAfter(':')?.trim()
                    } catch (_: SocketTimeoutException) {
                    }
                }
                location ?: throw IllegalStateException("nie znaleziono urządzenia IGD przez SSDP")
                val descriptionUrl = URL(location)
                val description = http(net, descriptionUrl, "GET")
                // Matching is non-greedy, so each <service> block is examined on its own, in
                // document order.
                val service = Regex("<service>([\\s\\S]*?)</service>", RegexOption.IGNORE_CASE).findAll(description)
                    .map { it.groupValues[1] }
                    .firstOrNull { it.contains("WANIPConnection", true) || it.contains("WANPPPConnection", true) }
                    ?: throw IllegalStateException("IGD nie ma usługi WANIPConnection/WANPPPConnection")
                val type = extractXml(service, "serviceType") ?: throw IllegalStateException("brak UPnP serviceType")
                // An escaped ampersand in the control path is turned back into & before the URL is
                // resolved.
                val path = extractXml(service, "controlURL")?.replace("&amp;", "&") ?: throw IllegalStateException("brak UPnP controlURL")
                val control = URL(descriptionUrl, path).toString()
                return UpnpControl(descriptionUrl.toString(), type, control)
            }
        } finally {
            multicastLock.release()
        }
    }

    /**
     * Wraps the action and its argument XML in a SOAP envelope whose action element uses the
     * service type as its namespace. It sends the envelope with a quoted "serviceType#action"
     * SOAPAction header and returns the response body.
     */
    private fun soap(net: Net, igd: UpnpControl, action: String, args: String): String {
        val body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"${igd.serviceType}\">$args</u:$action></s:Body></s:Envelope>"
        return http(
            net, URL(igd.controlUrl), "POST", body,
            mapOf("SOAPAction" to "\"${igd.serviceType}#$action\"", "Content-Type" to "text/xml; charset=\"utf-8\"")
        )
    }

    /**
     * Returns the body of a 2xx response. Any other status throws with at most 160 characters of
     * the error body, which is empty when the server sent none.
     */
    private fun http(net: Net, url: URL, method: String, body: String? = null, headers: Map<String, String> = emptyMap()): String {
        // Opening through the Network routes HTTP over the active network. The plain URL
        // connection is used only when Net has no Network.
        val connection = (net.network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 1800
                readTimeout = 1800
                requestMethod = method
                // Redirects are not followed, so a 3xx reply throws instead of reaching another host.
                instanceFollowRedirects = false
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) {
                    doOutput = true
                    val payload = body.toByteArray()
                    setRequestProperty("Content-Length", payload.size.toString())
                    outputStream.use { it.write(payload) }
                }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.bufferedReader().readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("HTTP $code: ${text.take(160)}")
            return text
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sends one STUN Binding request from the caller's socket to the first IPv4 address of the
     * host. It returns that server address and the public address and port seen by the server.
     */
    private fun stunBinding(net: Net, socket: DatagramSocket, hostname: String, port: Int): Pair<InetAddress, Pair<String, Int>> {
        val server = (net.network?.getAllByName(hostname) ?: InetAddress.getAllByName(hostname))
            .firstOrNull { it is Inet4Address } ?: throw IllegalStateException("DNS nie zwrócił adresu IPv4")
        val transaction = ByteArray(12).also(random::nextBytes)
        // The 20-byte header is: type 1 for Binding request, attribute length 0, the STUN magic
        // cookie, and a random 12-byte transaction id.
        val request = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
            .putShort(1).putShort(0).putInt(0x2112A442).put(transaction).array()
        socket.soTimeout = 1000
        socket.send(DatagramPacket(request, request.size, server, port))
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1000)
        var response: ByteArray? = null
        // Pomijanie pakietów, które nie są odpowiedzią na tę transakcję.
        while (response == null) {
            // The time left is recomputed before each receive, so stray packets cannot stretch the
            // wait past one second in total. When time runs out inside receive,
            // SocketTimeoutException propagates.
            val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).toInt()
            if (remaining <= 0) throw SocketTimeoutException("STUN timeout")
            socket.soTimeout = remaining.coerceAtLeast(1)
            val buffer = ByteArray(2048)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val reply = packet.data.copyOf(packet.length)
            if (reply.size >= 20 && u16(reply, 0) == 0x0101 &&
                ByteBuffer.wrap(reply, 4, 4).order(ByteOrder.BIG_ENDIAN).int == 0x2112A442 &&
                reply.copyOfRange(8, 20).contentEquals(transaction)) response = reply
        }
        var offset = 20
        // The attribute walk stops at the length declared in the header, or at the received size
        // if that is smaller.
        val total = (20 + u16(response, 2)).coerceAtMost(response.size)
        while (offset + 4 <= total) {
            val type = u16(response, offset)
            val len = u16(response, offset + 2)
            // A truncated attribute ends the walk, so the code never reads past the packet.
            if (offset + 4 + len > total) break
            // XOR-MAPPED-ADDRESS (0x0020) lub MAPPED-ADDRESS (0x0001), rodzina IPv4.
            if ((type == 0x0020 || type == 0x0001) && len >= 8 && (response[offset + 5].toInt() and 0xff) == 1) {
                val xport = u16(response, offset + 6)
                val addr = response.copyOfRange(offset + 8, offset + 12)
                val port: Int
                if (type == 0x0020) {
                    // The XOR-ed port is decoded with the top 16 bits of the cookie, 0x2112. The
                    // address bytes are XOR-ed with the four cookie bytes, which come first in the
                    // array built below.
                    port = xport xor (0x2112A442 ushr 16)
                    val cookie = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN).putInt(0x2112A442).put(transaction).array()
                    for (i in addr.indices) addr[i] = (addr[i].toInt() xor cookie[i].toInt()).toByte()
                } else port = xport
                return server to (addr.joinToString(".") { (it.toInt() and 0xff).toString() } to port)
            }
            // Values are padded to a multiple of 4. A length of 5 advances 4 + 8 bytes, and a
            // length of 8 advances 4 + 8.
            offset += 4 + ((len + 3) and -4)
        }
        throw IllegalStateException("brak XOR-MAPPED-ADDRESS w STUN")
    }

    /**
     * Builds the 16-byte IPv4-mapped form: ten zero bytes, two 0xff bytes, then the four IPv4
     * bytes.
     */
    private fun ipv4Mapped(address: Inet4Address): ByteArray {
        return ByteArray(16).also { it[10] = 0xff.toByte(); it[11] = 0xff.toByte(); System.arraycopy(address.address, 0, it, 12, 4) }
    }
    private fun decodeMappedIpv4(bytes: ByteArray): String = if (bytes.size == 16) bytes.copyOfRange(12, 16).joinToString(".") { (it.toInt() and 0xff).toString() } else "0.0.0.0"
    /**
     * Returns null instead of throwing for names that cannot be resolved, or for addresses that
     * are not IPv4.
     */
    private fun parseIpv4(value: String): Inet4Address? = try {
        InetAddress.getByName(value) as? Inet4Address
    } catch (e: Exception) {
        null
    }
    /**
     * Reads an unsigned big-endian 16-bit value. Bytes 0x01 0x01 give 257 (0x0101).
     */
    private fun u16(bytes: ByteArray, offset: Int) = ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
    /**
     * Returns the trimmed text of the first element with this tag, with or without a namespace
     * prefix and matched case-insensitively, after decoding the five basic XML entities. Returns
     * null when the tag is absent.
     */
    private fun extractXml(xml: String, tag: String): String? = Regex("<(?:[A-Za-z0-9_]+:)?${Pattern.quote(tag)}[^>]*>([\\s\\S]*?)</(?:[A-Za-z0-9_]+:)?${Pattern.quote(tag)}>", RegexOption.IGNORE_CASE)
        .find(xml)?.groupValues?.get(1)?.trim()
        ?.replace("&amp;", "&")?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")
    /**
     * Falls back to the exception class name when there is no message, and caps the text at 140
     * characters for display.
     */
    private fun errorText(error: Throwable) = (error.message ?: error.javaClass.simpleName).take(140)

    /**
     * network may be null; every use then falls back to an unbound socket or a plain connection.
     */
    private data class Net(val network: Network?, val local: Inet4Address, val gateway: Inet4Address, val label: String, val dns: List<String>)
    private data class Mapped(val address: String, val port: Int, val lease: Lease)
    /**
     * Holds everything needed to renew or delete a mapping without new discovery. nonce is set
     * only for PCP leases and upnp only for UPnP leases.
     */
    private data class Lease(
        val id: String, val method: String, val net: Net, val internalIp: Inet4Address,
        val internalPort: Int, val externalIp: String, val externalPort: Int,
        val nonce: ByteArray? = null, val upnp: UpnpControl? = null
    )
    /**
     * controlUrl is already resolved to an absolute URL. serviceType is used both as the SOAP
     * namespace and in the SOAPAction header.
     */
    private data class UpnpControl(val location: String, val serviceType: String, val controlUrl: String)
}
