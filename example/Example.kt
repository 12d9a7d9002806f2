/*
 * An example of NatTraversal's caller, not a test: as the phone of the stand-in LAN it prints
 * runProbe's lines, then what mapCandidate gives for each candidate of -Dcandidates (a JSON array
 * of ICE candidates), releases each mapping and closes. Started by the README's command.
 */
package info.tordarel.streamdesk

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        StandInLan.reportNetwork(context)
        val nat = NatTraversal(context)
        nat.runProbe().forEach(::println)
        val candidates = JSONArray(System.getProperty("candidates", "[]"))
        for (i in 0 until candidates.length()) {
            val candidate = candidates.getJSONObject(i)
            val result = try {
                nat.mapCandidate(candidate)
            } catch (e: Exception) {
                println("$candidate → ${e.message}")
                continue
            }
            println("$candidate → $result")
            result?.let { nat.release(it.getString("mappingId")) }
        }
        nat.close()
    }
}
