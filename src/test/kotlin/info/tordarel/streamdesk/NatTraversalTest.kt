package info.tordarel.streamdesk

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs as the phone of the stand-in LAN (stubs/lan.sh); miniupnpd's lease file shows what the gateway holds. */
@RunWith(RobolectricTestRunner::class)
class NatTraversalTest {
    private val context = RuntimeEnvironment.getApplication()
    private val phoneIp = StandInLan.setting("PHONE_IP")
    private val routerIp = StandInLan.setting("ROUTER_LAN_IP")
    private val wanIp = StandInLan.setting("ROUTER_WAN_IP")
    /**
     * Holds every instance made by nat(), so that closeAll can close each one and remove any
     * mappings left at the gateway.
     */
    private val opened = mutableListOf<NatTraversal>()

    private fun nat() = NatTraversal(context).also { opened += it }

    @After
    fun closeAll() = opened.forEach { it.close() }

    /**
     * Priority 2122260223 matters: the mapped candidate asserted below carries this value minus
     * one.
     */
    private fun host(address: String = phoneIp, port: Int = 50000) =
        JSONObject().put("candidate", "candidate:1 1 udp 2122260223 $address $port typ host generation 0")

    /** The gateway's mappings, each as PROTO:external port:internal address:internal port, and its expiry. */
    private fun gateway(): Map<String, Long> = File(StandInLan.setting("LEASE_FILE")).takeIf { it.exists() }
        ?.readLines().orEmpty().filter { it.isNotBlank() }
        .associate { line -> line.split(":").let { it.take(4).joinToString(":") to it[4].toLong() } }

    @Test
    fun runProbeReportsNetworkStunAndATestMappingOfEachMethod() {
        StandInLan.reportNetwork(context)
        val lines = nat().runProbe()
        assertEquals("Sieć: Wi-Fi, lokalny IPv4 $phoneIp, brama $routerIp", lines[0])
        assertEquals("DNS: $routerIp", lines[1])
        // Takes indexes 2 to 5, the four STUN lines, which come right after the network and DNS
        // lines.
        val stun = lines.subList(2, 6)
        assertTrue(stun.toString(), stun.all { it.startsWith("STUN ") && it.contains(" → $wanIp:") })
        // All four STUN answers must show one and the same public address:port; the hint line
        // checked next is based on this.
        assertEquals(1, stun.map { it.substringAfter(" → ") }.distinct().size)
        assertTrue(lines[6], lines[6].startsWith("Wskazówka NAT: ten sam publiczny adres:port dla 4 "))
        assertTrue(lines[7].startsWith("UDP hole punching: "))
        assertTrue(lines[8], lines[8].startsWith("PCP MAP: OK → $wanIp:"))
        assertTrue(lines[9], lines[9].startsWith("NAT-PMP: OK → $wanIp:"))
        assertTrue(lines[10], lines[10].startsWith("UPnP IGD: OK → $wanIp:"))
        assertEquals(11, lines.size)
        // The probe's test mappings must already be removed at the gateway when runProbe returns,
        // not only later at close.
        assertEquals(emptyMap<String, Long>(), gateway())
    }

    @Test
    fun runProbeWithoutAUsableNetworkGivesOneLine() {
        // With no reportNetwork call, Robolectric's active network has no link properties, so the
        // probe stops after its first line.
        val lines = nat().runProbe()
        assertEquals(1, lines.size)
        assertTrue(lines[0], lines[0].startsWith("Sieć Androida: "))
    }

    @Test
    fun mapCandidateMapsByPcpAndKeepsTheLease() {
        StandInLan.reportNetwork(context)
        val result = nat().mapCandidate(host().put("sdpMid", "audio").put("sdpMLineIndex", 1))!!
        val port = result.getInt("port")
        assertEquals("PCP", result.getString("method"))
        assertEquals(wanIp, result.getString("address"))
        // The ID has the form pcp:internal address:internal port:external port, followed by one
        // more part.
        assertTrue(result.getString("mappingId").startsWith("pcp:$phoneIp:50000:$port:"))
        val candidate = result.getJSONObject("candidate")
        // The foundation is "sd" followed by the external port, so port 40000 gives
        // candidate:sd40000; raddr and rport keep the host's own address and port.
        assertEquals("candidate:sd$port 1 udp 2122260222 $wanIp $port typ srflx raddr $phoneIp rport 50000 generation 0",
            candidate.getString("candidate"))
        assertEquals("audio", candidate.getString("sdpMid"))
        assertEquals(1, candidate.getInt("sdpMLineIndex"))
        assertEquals(setOf("UDP:$port:$phoneIp:50000"), gateway().keys)
    }

    @Test
    fun mapCandidateTurnsAwayWhatIsNoMappableUdpHostCandidate() {
        val nat = nat()
        // Each line breaks one rule: component 2, TCP, type srflx, ports 1023 and 65536 just
        // outside the accepted range, no type value, and no "candidate:" prefix.
        for (line in listOf(
            "candidate:1 2 udp 2122260223 $phoneIp 50000 typ host",
            "candidate:1 1 tcp 2122260223 $phoneIp 50000 typ host",
            "candidate:1 1 udp 1686052607 $phoneIp 50000 typ srflx",
            "candidate:1 1 udp 2122260223 $phoneIp 1023 typ host",
            "candidate:1 1 udp 2122260223 $phoneIp 65536 typ host",
            "candidate:1 1 udp 2122260223 $phoneIp 50000 typ",
            "1 1 udp 2122260223 $phoneIp 50000 typ host"
        )) assertNull(line, nat.mapCandidate(JSONObject().put("candidate", line)))
    }

    @Test
    fun mapCandidateFallsBackToNatPmpWhichMapsUdp() {
        StandInLan.reportNetwork(context)
        // PCP names the candidate's address, which is not the phone's, and the gateway refuses it;
        // NAT-PMP maps the port of the address that sends.
        val result = nat().mapCandidate(host(StandInLan.setting("SILENT_LAN_IP")))!!
        assertEquals("NAT-PMP", result.getString("method"))
        assertEquals(setOf("UDP:${result.getInt("port")}:$phoneIp:50000"), gateway().keys)
    }

    @Test
    fun mapCandidateFallsBackToUpnpWhenNothingAnswersAtTheGatewayAddress() {
        // The default route points at an address where nothing answers, so PCP and NAT-PMP get no
        // reply and only UPnP's discovery can reach the router.
        StandInLan.reportNetwork(context, gateway = StandInLan.setting("SILENT_LAN_IP"))
        val result = nat().mapCandidate(host())!!
        assertEquals("UPnP IGD", result.getString("method"))
        assertEquals(wanIp, result.getString("address"))
        assertEquals(setOf("UDP:${result.getInt("port")}:$phoneIp:50000"), gateway().keys)
    }

    @Test
    fun releaseDeletesTheMappingAtTheGatewayOnce() {
        StandInLan.reportNetwork(context)
        val nat = nat()
        val id = nat.mapCandidate(host())!!.getString("mappingId")
        nat.release(id)
        assertEquals(emptyMap<String, Long>(), gateway())
        // Releasing an ID a second time, or one that was never given out, must not throw.
        nat.release(id)
        nat.release("unknown")
    }

    @Test
    fun closeReleasesEveryKeptMapping() {
        StandInLan.reportNetwork(context)
        val nat = nat()
        nat.mapCandidate(host(port = 50000))!!
        nat.mapCandidate(host(port = 50002))!!
        assertEquals(2, gateway().size)
        nat.close()
        assertEquals(emptyMap<String, Long>(), gateway())
    }

    @Test
    fun keptMappingsAreRenewedAfter240Seconds() {
        StandInLan.reportNetwork(context)
        nat().mapCandidate(host())!!
        // single() fails unless exactly one mapping exists, which pins down the entry this test
        // watches.
        val (mapping, expiry) = gateway().entries.single()
        val deadline = System.currentTimeMillis() + 270_000
        // Polls every 2 s for up to 270 s, which is 30 s beyond the 240 s renewal point, until the
        // lease's expiry moves past its first value.
        while ((gateway()[mapping] ?: 0) <= expiry && System.currentTimeMillis() < deadline) Thread.sleep(2000)
        // Only a renewed lease pushes expiry at least 200 s past the first one; plain clock drift
        // between polls would not.
        assertTrue(gateway().toString(), (gateway()[mapping] ?: 0) >= expiry + 200)
    }
}
