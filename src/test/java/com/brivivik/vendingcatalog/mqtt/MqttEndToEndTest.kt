package com.brivivik.vendingcatalog.mqtt

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.brivivik.vendingcatalog.BackendStandIn
import com.brivivik.vendingcatalog.BoardStandIn
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogCache
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.runMainLooperUntil
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.PayFeedbackPhase
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.SECONDS

/**
 * The app's MQTT jobs over TLS through the mosquitto broker (stubs/mqtt), with the backend stand-in:
 * the view model connects as the app does, the test publishes commands with its own client.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MqttEndToEndTest {
    private val backend = BackendStandIn()
    private val store = ViewModelStore()
    // A new device per test, so no broker session carries messages from one test into the next.
    private val uid = "E2E-" + UUID.randomUUID().toString().take(8)
    /**
     * The subscription callback adds to this list on the MQTT client's threads while the test
     * thread reads it, hence a copy-on-write list; it keeps every reply, and result() filters them
     * by request_id.
     */
    private val results = CopyOnWriteArrayList<JSONObject>()
    private lateinit var preferences: DevicePreferences
    private lateinit var client: Mqtt3AsyncClient

    @Before
    fun setUp() {
        BoardStandIn.freeMotorSlot()
        preferences = DevicePreferences(ApplicationProvider.getApplicationContext<Application>())
        // With mock data off, the view model talks to backend.base instead of its own catalog.
        preferences.useMockData = false
        preferences.apiBaseUrl = backend.base
        preferences.deviceUid = uid
        // The app's client and the test's client must reach the same broker, the local one the
        // companion starts.
        preferences.mqttBrokerHost = "127.0.0.1"
        // Client id test-<uid> differs from the app's ven-app-<uid> used in the takeover test, so
        // the two clients never replace each other on the broker.
        client = MqttClient.builder().useMqttVersion3().identifier("test-$uid")
            .serverHost("127.0.0.1").serverPort(8883).sslWithDefaultConfig().buildAsync()
        // Each blocking get(10, SECONDS) throws a timeout if the broker never answers, instead of
        // hanging the test.
        client.connect().get(10, SECONDS)
        // The subscription exists before any view model does, so no reply from the app is missed;
        // with AT_LEAST_ONCE a reply may come twice, which is why tests count replies per
        // request_id.
        client.subscribeWith().topicFilter("vending/$uid/dispense_result").qos(MqttQos.AT_LEAST_ONCE)
            .callback { results += JSONObject(String(it.payloadAsBytes)) }
            .send().get(10, SECONDS)
    }

    @After
    fun tearDown() {
        // Clearing the store ends the view model, and the join below waits for its cleanup before
        // the test client and backend close.
        store.clear()
        // onCleared's offline heartbeat, port closing and MQTT stop run on this thread.
        Thread.getAllStackTraces().keys.filter { it.name == "catalog-vm-clear" }.forEach { it.join(10_000) }
        client.disconnect().get(10, SECONDS)
        backend.close()
        // Freed both before and after each test, so every test starts and ends with the slot free.
        BoardStandIn.freeMotorSlot()
    }

    private fun newViewModel(): CatalogViewModel {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val factory = CatalogViewModel.factory(
            CatalogRepository(preferences, CatalogCache(context)),
            AppUpdateRepository(preferences),
            preferences,
            NetworkConnectivityObserver(context),
        )
        // With only the class as key, the store hands back one CatalogViewModel, so each test
        // works with a single instance.
        return ViewModelProvider(store, factory)[CatalogViewModel::class.java]
    }

    private fun publish(topic: String, json: String) {
        // Topics are vending/<uid>/<topic>, with the same uid the view model reads from
        // preferences, so only this test's device gets the message.
        client.publishWith().topic("vending/$uid/$topic").qos(MqttQos.AT_LEAST_ONCE)
            .payload(json.toByteArray()).send().get(10, SECONDS)
    }

    private fun until(condition: () -> Boolean) = runMainLooperUntil(30_000, condition)

    /**
     * Returns every reply for the id, not just the first, so a test can assert that a command was
     * answered exactly once.
     */
    private fun result(requestId: String) = results.filter { it.getString("request_id") == requestId }

    /**
     * Publishes again every 2 s until the condition holds. At its start the app restarts MQTT twice, and
     * the replaced client may take the session over for a moment: a command sent then is lost.
     */
    private fun publishUntil(topic: String, json: String, condition: () -> Boolean) {
        // Starting at 0 makes the first pass publish at once.
        var sentAt = 0L
        until {
            // Example: the first pass publishes at t=0; passes up to t=2000 ms only check the
            // condition, and the first pass after that publishes again.
            if (System.currentTimeMillis() - sentAt > 2_000) {
                sentAt = System.currentTimeMillis()
                publish(topic, json)
            }
            // The same command can arrive several times, so callers need commands whose repeats do
            // no harm; the dispense test relies on the app's request_id deduplication for this.
            condition()
        }
    }

    /** A ping answered: the app has subscribed to its cmd topic (after the TLS connect). */
    private fun awaitPingOk(): JSONObject {
        // Every test reuses ping-1; the fresh uid per test keeps replies from earlier tests off
        // this topic.
        publishUntil("cmd", """{"type": "ping", "request_id": "ping-1"}""") { result("ping-1").isNotEmpty() }
        return result("ping-1").first()
    }

    @Test
    fun dispenseCommandIsDispensedOnceAndItsResultReachesMqttAndTheBackend() {
        // use closes the board when the block ends, even when an assertion fails.
        BoardStandIn().use { board ->
            preferences.serialDevicePath = board.path
            newViewModel()
            awaitPingOk()
            val cmd = """{"type": "dispense", "request_id": "req-1", "row": 1, "col": 2}"""
            publish("cmd", cmd) // and again below: a repeated delivery
            // Waits for both the reply and the dedup log line, so the checks below run only after
            // a repeated delivery has been seen and dropped.
            publishUntil("cmd", cmd) {
                result("req-1").isNotEmpty() &&
                    ShadowLog.getLogsForTag("CatalogVM").any { it.msg == "MQTT cmd deduplicated: req-1" }
            }
            // One entry in board.sent() for two or more deliveries of req-1.
            assertEquals(1, board.sent().size)
            val published = result("req-1").first()
            assertEquals("success", published.getString("status"))
            assertEquals(uid, published.getString("device_uid"))
            assertEquals(listOf(1, 2), listOf(published.getInt("echo_row"), published.getInt("echo_col")))
            // The backend receives the same result over HTTP; single() fails if req-1 was reported
            // twice or never.
            val reported = backend.received().getJSONArray("dispense_results").let { all ->
                (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("request_id") == "req-1" }
            }
            assertEquals("success", reported.single().getString("status"))
        }
    }

    @Test
    fun pingAnswersPingOk() {
        newViewModel()
        val pong = awaitPingOk()
        assertTrue(pong.getBoolean("ok"))
        assertEquals(uid, pong.getString("device_uid"))
        assertEquals("pong", pong.getString("message"))
    }

    @Test
    fun afterTheAppsClientReconnectsACommandIsAnsweredOnce() {
        newViewModel()
        awaitPingOk()
        // Counts connect log lines from the app's MQTT client; a count above before shows that it
        // reconnected after the takeover.
        val connects = { ShadowLog.getLogsForTag("CatalogMqtt").count { it.msg.startsWith("MQTT connected") } }
        val before = connects()
        // Another client takes the app's client id (and its kept session) over once; the app's client
        // then reconnects by itself.
        val takeover = MqttClient.builder().useMqttVersion3().identifier("ven-app-$uid")
            .serverHost("127.0.0.1").serverPort(8883).sslWithDefaultConfig().buildAsync()
        // cleanSession(false) resumes the session kept for the app's client id, and the broker
        // drops the app's own connection with that id.
        takeover.connectWith().cleanSession(false).send().get(10, SECONDS)
        takeover.disconnect().get(10, SECONDS)
        until { connects() > before }
        // Published once, not through publishUntil, since a repeat would give a second reply and
        // spoil the count below.
        publish("cmd", """{"type": "ping", "request_id": "ping-2"}""")
        until { result("ping-2").isNotEmpty() }
        // The extra 2 s gives any second reply to ping-2 time to arrive before the count is
        // checked; until keeps the looper running meanwhile.
        val settled = System.currentTimeMillis() + 2_000
        until { System.currentTimeMillis() > settled }
        assertEquals(1, result("ping-2").size)
    }

    @Test
    fun settingsCommandChangesThePassword() {
        // Above the backend's settings_rev 1, so the heartbeats pull no settings meanwhile.
        preferences.settingsRev = 5
        val vm = newViewModel()
        awaitPingOk()
        // The command carries settings_rev 6, and the check below expects it to replace the stored
        // 5.
        val cmd = """{"type": "settings", "request_id": "set-1", "admin_password": "246810", "settings_rev": 6}"""
        publishUntil("cmd", cmd) { result("set-1").isNotEmpty() }
        assertEquals("settings_ok", result("set-1").first().getString("status"))
        // Checks the new password through the view model, not only through preferences.
        assertTrue(vm.verifySettingsPassword("246810"))
        assertEquals(6L, preferences.settingsRev)
    }

    @Test
    fun orderPaidCatalogNotifyMovesTheOpenPaySessionOn() {
        val vm = newViewModel()
        vm.enterCatalog()
        // The snapshot has to exist first, because startPaySession takes one of its items.
        until { vm.uiState.value.snapshot != null }
        // Cabinet 01-02 must be among the backend's items; first throws otherwise.
        vm.startPaySession(vm.uiState.value.snapshot!!.items.first { it.cabinetNo == "01-02" })
        // Ping comes after the session opens, so the notify below is sent once the app is
        // subscribed.
        awaitPingOk()
        // Published to vending/<uid>/catalog rather than cmd; the wait ends as soon as the open
        // session's phase is PaymentReceived.
        publishUntil("catalog", """{"reason": "order_paid", "order_no": "A-1"}""") {
            vm.uiState.value.paySession!!.phase == PayFeedbackPhase.PaymentReceived
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBroker() = broker("start")

        @AfterClass
        @JvmStatic
        fun stopBroker() = broker("stop")

        /**
         * Runs stubs/mqtt/<verb>-broker.sh with target/mqtt as its argument, relative to the
         * working directory; stdout is discarded and stderr goes to the test output.
         */
        private fun broker(verb: String) {
            val script = ProcessBuilder("bash", "stubs/mqtt/$verb-broker.sh", "target/mqtt")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            // A non-zero exit fails the whole class, and the message points to the broker's log.
            assertEquals("$verb-broker.sh (see target/mqtt/mosquitto.log)", 0, script.waitFor())
        }
    }
}
