/*
 * Unit checks for the helpers the app rests on: AgentApi parsing, deadlines and error texts, the
 * HTTP client's limits, the race between start and end, MiniJson, ProtocolV2 codes and secrets,
 * ConsentGate timing, FileTransfer checks and StorageBrowser confinement. Most tests work on plain
 * values. clientReportsServerErrorAndRefusesHugeAnswers starts and stops its own AgentServer.
 * startAnsweredAfterEndReleasesItsCode uses the shared Harness agent with a route swapped for the
 * test's duration.
 */
package com.taltaro.support

import agent.AgentServer
import android.os.Build
import com.taltaro.support.Harness.agent
import com.taltaro.support.Harness.waitFor
import com.taltaro.support.protocol.AgentApi
import com.taltaro.support.protocol.ConsentGate
import com.taltaro.support.protocol.FileTransfer
import com.taltaro.support.protocol.MiniJson
import com.taltaro.support.protocol.ProtocolV2
import com.taltaro.support.protocol.StorageBrowser
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Runs block, requires an ApiError and returns its message.
     */
    private fun apiError(block: () -> Unit) = assertThrows(AgentApi.ApiError::class.java, block).message

    @Test
    fun parseStartRefusesUnusableAnswers() {
        // Truncated JSON gives a message starting with "Antwort unlesbar".
        assertTrue(apiError { AgentApi.parseStart("{\"code\":") }!!.startsWith("Antwort unlesbar"))
        val start = """{"code":"12345678","key":"k","room":"r","token":"t","url":"u"}"""
        assertEquals("Ungültiger Sitzungscode vom Server", apiError { AgentApi.parseStart(start) })
        // With a valid code but the token key renamed, the error names the missing field.
        assertEquals("Antwort ohne token", apiError { AgentApi.parseStart(start.replace("12345678", "123456789").replace("\"token\"", "\"x\"")) })
        val parsed = AgentApi.parseStart(start.replace("12345678", "123456789"))
        // The identity is "agent:" followed by the code. With no duration in the answer,
        // maxDuration comes out as 7200.
        assertEquals("agent:123456789" to 7200L, parsed.identity to parsed.maxDuration)
    }

    @Test
    fun codeDeadlineTrustsServerOnlyWithinTenMinutes() {
        // An expiry of 0 gives the flat ten-minute deadline of 600_000 ms.
        assertEquals(600_000L, AgentApi.codeDeadline(0, 5_000, 0, 1_000_000_000))
        // 300 s left by the server's clock count from the local receive time.
        assertEquals(305_000L, AgentApi.codeDeadline(0, 5_000, 1_000_300, 1_000_000_000))
        // A server expiry further out than ten minutes is not trusted, and the deadline falls back
        // to 600_000 ms.
        assertEquals(600_000L, AgentApi.codeDeadline(0, 5_000, 1_009_000, 1_000_000_000))
    }

    @Test
    fun errorMessagePrefersServerText() {
        // An error field in a JSON body wins; a non-JSON body for 426 gives a message that
        // mentions an outdated app; with no body the message reports the status.
        assertEquals("kaputt", AgentApi.errorMessage(500, """{"error":"kaputt"}"""))
        assertTrue(AgentApi.errorMessage(426, "<html>").contains("veraltet"))
        assertEquals("Server antwortet mit HTTP 502", AgentApi.errorMessage(502, null))
    }

    @Test
    fun clientReportsServerErrorAndRefusesHugeAnswers() {
        // A separate server, so the changed route and stop() leave the shared agent untouched.
        val server = AgentServer()
        try {
            val client = AgentClient(server.base)
            val error = assertThrows(AgentApi.ApiError::class.java) { client.end("123456789", "falsch") }
            // A wrong key gets 403, and ApiError carries both the status and the server's text.
            assertEquals(403 to "Code oder Schlüssel ungültig", error.status to error.message)
            // The route answers with a body over 70,000 characters, which the client refuses.
            server.routes["agent-end"] = { AgentServer.Reply(200, mapOf("x" to "y".repeat(70_000))) }
            assertEquals("Antwort zu groß", apiError { client.end("123456789", "k") })
        } finally {
            server.stop()
        }
    }

    @Test
    fun startAnsweredAfterEndReleasesItsCode() {
        val start = agent.routes.getValue("agent-start")
        val code = AtomicReference<String>()
        // Wraps the original route to capture the issued code while still returning its reply.
        agent.routes["agent-start"] = { start(it).also { reply -> code.set(reply.body["code"] as String) } }
        try {
            SupportSession.start(RuntimeEnvironment.getApplication(), "Telefon", ProtocolV2.osName(Build.VERSION.RELEASE))
            // end() runs right after start(), possibly before the answer arrives; the late answer
            // must still release its code on the server.
            SupportSession.end()
            waitFor { code.get() != null && !agent.sessions.containsKey(code.get()) }
            assertEquals(SupportSession.State.Ended(false), SupportSession.state)
            assertEquals("", RemoteEngine.code)
        } finally {
            agent.routes["agent-start"] = start
            // This class has no @After, so the session is reset here in finally.
            SupportSession.reset()
        }
    }

    @Test
    fun miniJsonRoundTripAndRefusals() {
        // Covers quote, backslash, newline, a control character, non-ASCII text, Long, Double,
        // Boolean, null and a nested list and map. Integers come back as Long, which is why 7L and
        // 1L are used.
        val value = mapOf("s" to "a\"b\\c\n\u0001ü", "n" to 7L, "d" to 1.5, "b" to true, "z" to null, "l" to listOf(1L, mapOf("x" to "y")))
        assertEquals(value, MiniJson.parseObject(MiniJson.write(value)))
        assertEquals(mapOf("u" to "é/"), MiniJson.parseObject("""{ "u" : "\u00e9\/" }"""))
        // Trailing content, a top-level array, a broken literal, an unterminated string, a leading
        // zero, a missing colon and empty input all raise ParseError; bad is the assert message,
        // so a failure names its input.
        for (bad in listOf("{} x", "[1]", "{\"a\":tru}", "{\"a\":\"b", "{\"a\":01}", "{\"a\" 1}", "")) {
            assertThrows(bad, MiniJson.ParseError::class.java) { MiniJson.parseObject(bad) }
        }
    }

    @Test
    fun protocolV2CodesSecretsAndChecks() {
        assertEquals("Android 15", ProtocolV2.osName("15"))
        // Only exactly nine digits count as valid.
        assertEquals(listOf(true, false, false), listOf("123456789", "12345678", "12345678a").map(ProtocolV2::isValidCode))
        assertEquals("123 456 789", ProtocolV2.formatCode("123456789"))
        val secret = ProtocolV2.newSecret()
        // The secret is 32 lowercase hex characters, and two calls give different values.
        assertTrue(secret.matches(Regex("[0-9a-f]{32}")) && secret != ProtocolV2.newSecret())
        // The formatted secret groups characters in fours separated by spaces; the test checks the
        // first two groups.
        assertEquals(secret.take(4) + " " + secret.substring(4, 8), ProtocolV2.formatSecret(secret).take(9))
        // Code and secret go into the URL fragment after "#", which browsers do not send in HTTP
        // requests.
        assertEquals("https://support.example/r#123456789.$secret", ProtocolV2.remoteLink("123456789", secret))
        // The result is compared with a fixed expected hex digest for a known key and message.
        assertEquals(
            "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
            ProtocolV2.authCheck("key", "The quick brown fox jumps over the lazy dog"),
        )
    }

    @Test
    fun consentGateNeedsBoundPeerAndFreshPing() {
        val gate = ConsentGate()
        // Without a bound peer, grant is refused.
        assertFalse(gate.grant(0))
        // A blank peer is refused. Because of ||, the second bind runs only if the first returned
        // false, and it is refused as well.
        assertFalse(gate.bind(" ", 1, 0) || gate.bind("v", 1_000_001, 0))
        assertTrue(gate.bind("v", 1, 1_000))
        // A ping from x, which is not the bound peer, does not count, so grant at 7_001 fails.
        gate.ping("x", 1, 6_000)
        assertFalse(gate.grant(7_001))
        gate.ping("v", 1, 6_000)
        // After v pings at 6_000, grant succeeds at 7_001. permits holds up to 12_000 (6_000 +
        // 6_000) and fails at 12_001, so the 6 s window includes its end.
        assertTrue(gate.grant(7_001) && gate.permits(12_000))
        assertFalse(gate.permits(12_001))
        // Binding a new generation drops control.
        gate.bind("v", 2, 12_000)
        assertFalse(gate.control)
    }

    @Test
    fun fileTransferRefusesBadNamesOrderSizeAndHash() {
        val hash = FileTransfer.sha("abc".toByteArray())
        // A name containing "../" is rejected when the transfer is built.
        assertThrows(IllegalArgumentException::class.java) { FileTransfer("i", "../a", 3, hash, "") }
        val transfer = FileTransfer("i", "a.txt", 3, hash, "")
        // Chunk index 1 before index 0 is refused.
        assertThrows(IllegalArgumentException::class.java) { transfer.append(1, "a".toByteArray()) }
        // Four bytes exceed the declared size of 3 and are refused.
        assertThrows(IllegalArgumentException::class.java) { transfer.append(0, "abcd".toByteArray()) }
        transfer.append(0, "abd".toByteArray())
        // Right size but wrong content: finish() fails on the hash.
        assertThrows(IllegalArgumentException::class.java) { transfer.finish() }
    }

    @Test
    fun storageBrowserStaysInsideSkipsLinksAndRevokes() {
        // A temp folder holding a volume, a file outside it, and a symlink inside the volume that
        // points at the outside file.
        val base = Files.createTempDirectory("storage").toFile()
        val volume = File(base, "volume").apply { mkdirs() }
        File(volume, "brief.txt").writeText("Hallo")
        File(base, "geheim.txt").writeText("nein")
        Files.createSymbolicLink(File(volume, "link").toPath(), File(base, "geheim.txt").toPath())
        var granted = true
        // The grant lambda is evaluated again on the read below, which lets the test revoke access
        // by setting granted to false.
        val browser = StorageBrowser(listOf("Speicher" to volume)) { granted }
        // Root lists the configured volumes; there is one here, and its handle is pair.first.
        val root = browser.list("root", 0).entries.single()
        // The symlink is not listed; only the regular file is.
        assertEquals(listOf("brief.txt"), browser.list(root.first, 0).entries.map { it.second.name })
        // Searching from root does not reach the outside file through the link.
        assertTrue(browser.search("root", "geheim").entries.isEmpty())
        val letter = browser.list(root.first, 0).entries.single().first
        assertEquals("Hallo", String(browser.read(letter).second))
        // A raw path that was never issued as a handle is refused.
        assertThrows(IllegalStateException::class.java) { browser.read("/etc/passwd") }
        granted = false
        // With access revoked, a valid handle fails.
        assertThrows(IllegalStateException::class.java) { browser.read(letter) }
        granted = true
        // close() invalidates handles even after access is granted again.
        browser.close()
        assertThrows(IllegalStateException::class.java) { browser.list(root.first, 0) }
    }
}
