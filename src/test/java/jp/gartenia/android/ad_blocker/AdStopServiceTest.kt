/*
 * Drives AdStopService under Robolectric. Each test starts the service with a COMMAND extra, then
 * checks the stored state, the apps allowed into the tunnel, the toast and the main screen's
 * button. DNS handling is tested by passing hand-built IPv4/UDP packets straight to handlePacket.
 * A loopback UDP socket stands in for the network's DNS server, and a loopback HTTP server stands
 * in for the list URL. ShadowTunnelBuilder's allowed list and device are static, so setUp clears
 * them before every test.
 */
package jp.gartenia.android.ad_blocker

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.VpnService
import android.view.View

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sun.net.httpserver.HttpServer

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

import jp.gartenia.android.ad_blocker.Host.app
import jp.gartenia.android.ad_blocker.Host.prefs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class])
class AdStopServiceTest {

    @Before
    fun setUp() {
        Host.grant()
        // The user has consented to the VPN (Robolectric's default is "not yet").
        ShadowVpnService.setPrepareResult(null)
        ShadowTunnelBuilder.allowed.clear()
        ShadowTunnelBuilder.device = null
        // Nothing is fetched unless a test serves the list.
        prefs.edit().putString("filter_url", "http://127.0.0.1:1/hosts").apply()
    }

    /**
     * Runs create and then one onStartCommand with startId 1. The instance is returned so tests
     * can call handlePacket and onStartCommand on the service that owns the tunnel.
     */
    private fun start(command: Int): AdStopService =
        Robolectric.buildService(AdStopService::class.java, Intent().putExtra("COMMAND", command))
            .create().startCommand(0, 1).get()

    /** An IPv4/UDP DNS query for name, from the tunnel's address to the virtual DNS server. */
    private fun query(name: String, port: Int = 53): ByteArray {
        // Each label becomes its length byte followed by its bytes, so "doubleclick.net" encodes
        // as 11 "doubleclick" 3 "net". The tail adds the zero root label, QTYPE 1 and QCLASS 1.
        val question = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
            listOf<Byte>(0, 0, 1, 0, 1)
        // DNS header: id 0x1234, flags 0x0100 (recursion desired), one question, and no records in
        // the other sections.
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question.toByteArray()
        // 20 bytes of IPv4 header with no options (0x45) plus 8 of UDP. Neither length field nor
        // either checksum is filled in, because handlePacket reads none of them.
        val packet = ByteArray(28) + dns
        packet[0] = 0x45
        packet[9] = 17
        System.arraycopy(InetAddress.getByName(AdStopService.TUNNEL_ADDRESS).address, 0, packet, 12, 4)
        System.arraycopy(InetAddress.getByName(AdStopService.VIRTUAL_DNS).address, 0, packet, 16, 4)
        packet[20] = 0x9C.toByte(); packet[21] = 0x40  // source port 40000
        // handlePacket answers only destination port 53, which is why port 80 is used to test a
        // dropped packet.
        packet[22] = (port shr 8).toByte(); packet[23] = port.toByte()
        return packet
    }

    /**
     * Byte 31 is byte 3 of the DNS header (28 + 3). blockedAnswer writes 0x83 there, so a blocked
     * name gives 3 (NXDOMAIN).
     */
    private fun rcode(reply: ByteArray?): Int? = reply?.let { it[31].toInt() and 0x0F }

    @Test
    fun fabTurnsBlockingOnForTheSelectedAppsAndOff() {
        // Browser is selected by default; Game is set to true and News to false, so exactly
        // Browser and Game should enter the tunnel.
        Host.install("com.example.browser", "Browser", browser = true)
        Host.install("com.example.game", "Game")
        Host.install("com.example.news", "News")
        prefs.edit().putBoolean("com.example.game", true).putBoolean("com.example.news", false)
            .putBoolean("message", true).putInt("notifi_pattern", 4).apply()
        val screen = Robolectric.buildActivity(AdsStopActivity::class.java).setup().get()
        val fab = screen.findViewById<FloatingActionButton>(R.id.fab)!!

        fab.performClick()
        // The button only requests a service start; the test then builds the service from the
        // recorded intent.
        val on = shadowOf(app).nextStartedService
        assertEquals(0, on.getIntExtra("COMMAND", -1))
        val service = Robolectric.buildService(AdStopService::class.java, on).create().startCommand(0, 1).get()
        assertTrue(prefs.getBoolean("vpn_enabled", false))
        assertEquals(screen.getColor(R.color.color25), fab.backgroundTintList!!.defaultColor)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.top_message)!!.visibility)
        assertEquals(listOf("com.example.browser", "com.example.game"), ShadowTunnelBuilder.allowed.sorted())
        assertEquals(app.getString(R.string.blocking_on), ShadowToast.getTextOfLatestToast())

        fab.performClick()
        val off = shadowOf(app).nextStartedService
        assertEquals(1, off.getIntExtra("COMMAND", -1))
        // Delivered to the same instance, so turnOff closes the tunnel this instance established.
        service.onStartCommand(off, 0, 2)
        assertFalse(prefs.getBoolean("vpn_enabled", true))
        assertEquals(screen.getColor(R.color.color35), fab.backgroundTintList!!.defaultColor)
        // closeTunnel closed the descriptor that establish returned, so it is no longer valid.
        assertFalse(ShadowTunnelBuilder.device!!.fileDescriptor.valid())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(app.getString(R.string.blocking_off), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutConsentTheMainScreenAsksAndNothingStarts() {
        // A non-null prepare result means consent is missing, so turnOn opens the main screen and
        // stops before building a tunnel.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val service = start(0)
        assertEquals(AdsStopActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(prefs.getBoolean("vpn_enabled", false))
        assertNull(ShadowTunnelBuilder.device)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun listedHostsAreAnsweredBlockedAndOthersByTheNetworksServer() {
        // Link properties must be set before start(0), because turnOn reads the upstream DNS
        // server once, before the tunnel exists.
        DatagramSocket(53, InetAddress.getByName("127.0.0.1")).use { upstream ->
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val link = LinkProperties()
            link.addDnsServer(InetAddress.getByName("127.0.0.1"))
            shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)
            // Canned upstream reply: id 0x1234, flags 0x8180, one question; forward returns it
            // byte for byte.
            val served = byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)
            // Answers exactly one request. Only the unlisted name should reach it; blocked names
            // are answered locally.
            val server = Thread {
                val request = DatagramPacket(ByteArray(512), 512)
                upstream.receive(request)
                upstream.send(DatagramPacket(served, served.size, request.socketAddress))
            }
            server.start()
            val service = start(0)

            // "Ads.DoubleClick.net" is lowercased by readQuestion and matched through its parent
            // doubleclick.net. It becomes a second host row, so the total goes from 1 to 2.
            for ((name, count) in listOf("doubleclick.net" to 1, "Ads.DoubleClick.net" to 2)) {
                val query = query(name)
                val reply = service.handlePacket(query, query.size)!!
                assertEquals(3, rcode(reply))
                // A fresh helper for each read works because totalInt3 closes the database it
                // opens.
                assertEquals(count, MyDatabaseHelper(app).totalInt3)
                // addresses and ports swapped, id and question kept, header checksum correct
                assertArrayEquals(query.copyOfRange(16, 20), reply.copyOfRange(12, 16))
                assertArrayEquals(query.copyOfRange(12, 16), reply.copyOfRange(16, 20))
                // Source port 53, destination port 0x9C40, which is 40000, the query's source
                // port.
                assertArrayEquals(byteArrayOf(0, 53, 0x9C.toByte(), 0x40), reply.copyOfRange(20, 24))
                assertArrayEquals(query.copyOfRange(28, 30), reply.copyOfRange(28, 30))
                // The question starts at 28 + 12 = 40 and must come back unchanged.
                assertArrayEquals(query.copyOfRange(40, query.size), reply.copyOfRange(40, reply.size))
                // Summing all ten header words, including the checksum, and folding the carry
                // gives 0xFFFF only when the checksum is right.
                var sum = 0
                for (i in 0 until 20 step 2) sum += ((reply[i].toInt() and 0xFF) shl 8) or (reply[i + 1].toInt() and 0xFF)
                assertEquals(0xFFFF, (sum and 0xFFFF) + (sum shr 16))
            }

            val query = query("example.org")
            val reply = service.handlePacket(query, query.size)!!
            // handlePacket has already received the reply; join only makes sure the server thread
            // has finished.
            server.join(5000)
            assertArrayEquals(served, reply.copyOfRange(28, reply.size))
            // Forwarded names are not recorded, so the count stays at 2.
            assertEquals(2, MyDatabaseHelper(app).totalInt3)
            // not DNS: dropped
            val web = query("doubleclick.net", port = 80)
            assertNull(service.handlePacket(web, web.size))
        }
    }

    @Test
    fun theListIsRefreshedFromItsUrlAndKeptWhenADownloadFails() {
        // Port 0 lets the system choose a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The context also matches "/hosts/missing", which is answered with 404 and the same body.
        server.createContext("/hosts") { exchange ->
            val body = "# served list\n0.0.0.0 tracker.example\n".toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/hosts") 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The first URL saves the served list. The 404 and the unreachable port then leave the
            // saved file in place, so tracker.example stays blocked on every pass.
            val urls = listOf("$base/hosts", "$base/hosts/missing", "http://127.0.0.1:1/hosts")
            for (url in urls) {
                prefs.edit().putString("filter_url", url).apply()
                val service = start(0)
                // Waiting for the refresh ensures loadBlockList has reread the saved file before
                // queries are sent.
                runBlocking { service.listRefresh!!.join() }
                val tracker = query("tracker.example")
                assertEquals(3, rcode(service.handlePacket(tracker, tracker.size)))
                val bundled = query("doubleclick.net")
                // The saved list takes the bundled list's place, so doubleclick.net is no longer
                // blocked. It is forwarded, nothing answers, and the packet is dropped.
                assertNull(service.handlePacket(bundled, bundled.size))
                // Turning off between passes unregisters the receiver and closes the tunnel before
                // the next start.
                service.onStartCommand(Intent().putExtra("COMMAND", 1), 0, 2)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun screenOffTurnsBlockingOffOnlyWhenSleepToOffIsSet() {
        // "sleep_to_off" defaults to true, so it is turned off explicitly.
        prefs.edit().putBoolean("sleep_to_off", false).apply()
        start(0)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Host.idle()
        assertTrue(prefs.getBoolean("vpn_enabled", false))

        // The receiver reads the preference on every broadcast, so the change applies without
        // restarting the service.
        prefs.edit().putBoolean("sleep_to_off", true).apply()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Host.idle()
        assertFalse(prefs.getBoolean("vpn_enabled", true))
    }
}
