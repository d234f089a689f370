/*
 * Runs one MQTT session per device uid. restart tears down any earlier client, builds the catalog,
 * cmd and presence topics from the uid, and connects over TLS with a retained offline will on the
 * presence topic. Every restart and stop bumps sessionGen. Each listener, callback and completion
 * captures the generation it was made under and returns once that no longer matches, so events
 * from a replaced client never reach the callbacks. Catalog payloads go to onCatalogNotify; cmd
 * payloads are tried as dispense, then ping, then settings. Dispense results are published with up
 * to three attempts and reported through a future.
 */
package com.brivivik.vendingcatalog.mqtt

import android.util.Log
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * MQTT subscriber: retained [vending/{device_uid}/catalog], command [vending/{device_uid}/cmd],
 * and result publish to [vending/{device_uid}/dispense_result].
 *
 * 連線狀態：
 * - 成功連線或任一 PUBLISH 收發即視為「已上線」，避免誤顯示斷線。
 * - 連線後立刻 publish presence（online=true）。
 */
class CatalogMqttManager(
    private val onCatalogNotify: (CatalogMqttNotify?) -> Unit,
    private val onDispenseCmd: (AppDispenseCmd) -> Unit,
    private val onPingCmd: (AppPingCmd) -> Unit = {},
    private val onSettingsCmd: (AppSettingsCmd) -> Unit = {},
    private val onConnectionChanged: (Boolean, String) -> Unit = { _, _ -> },
) {
    // Settings taken by restart. Host and uid are trimmed there and a blank one aborts the start;
    // username, password and port are passed on as given.
    data class MqttConfig(
        val brokerHost: String,
        val brokerPort: Int,
        val username: String,
        val password: String,
        val deviceUid: String,
    )

    // Assigned by restart right after the build and set to null by stopInternal. The connected
    // listener and the publish paths skip or retry while it is null.
    private var client: Mqtt3AsyncClient? = null
    // Holds the trimmed uid. stopInternal empties it together with the three topics, and
    // publishDispenseResult and subscribeTopics treat blank values as having no session.
    private var deviceUid: String = ""
    private var catalogTopic: String = ""
    private var cmdTopic: String = ""
    private var presenceTopic: String = ""
    // Feeds onConnectionChanged. markOffline reports only a change from true to false, so a run of
    // disconnects reports once.
    private val isConnected = AtomicBoolean(false)
    // Generation of the live session. From 0, restart's stopInternal raises it to 1 and restart
    // itself takes 2, so anything captured with 1 or earlier is stale.
    private val sessionGen = AtomicInteger(0)

    companion object {
        // The timestamp is in whole seconds, for example 12345678 ms gives ts 12345.
        private fun presencePayloadBytes(uid: String, online: Boolean, via: String): ByteArray =
            JSONObject().put("online", online).put("device_uid", uid)
                .put("via", via).put("ts", System.currentTimeMillis() / 1000L)
                .toString().toByteArray(Charsets.UTF_8)
    }

    // Holding the monitor keeps a concurrent stop or restart from interleaving its teardown with
    // this setup.
    fun restart(config: MqttConfig?) {
        synchronized(this) {
        // A stop notice is sent only when no new config follows; otherwise the next report is
        // "連線中…" or a validation message.
        stopInternal(notifyStopped = config == null)
        if (config == null) {
            onConnectionChanged(false, "未設定")
            return
        }
        val host = config.brokerHost.trim()
        val uid = config.deviceUid.trim()
        if (host.isBlank() || uid.isBlank()) {
            onConnectionChanged(false, "缺少 host 或 device_uid")
            return
        }
        // Captured by every listener below, so this session's events are ignored once a later
        // restart or stop bumps the counter.
        val gen = sessionGen.incrementAndGet()
        deviceUid = uid
        catalogTopic = "vending/$uid/catalog"
        cmdTopic = "vending/$uid/cmd"
        presenceTopic = "vending/$uid/presence"
        isConnected.set(false)
        onConnectionChanged(false, "連線中…")

        // The prefix is 8 characters, so a uid of 30 characters gives an id of 32 characters: the
        // prefix plus its first 24.
        val clientId = "ven-app-${uid.take(24)}"
        val lwtPayload = presencePayloadBytes(uid, false, "lwt")
        // The client keeps its subscriptions and their callbacks across its own reconnects, so it
        // subscribes on its first connect only; a second subscribe would add a second callback.
        val subscribed = AtomicBoolean(false)
        // Automatic reconnect means the connected and disconnected listeners fire again after each
        // drop, not only on the first connect.
        val mqtt = MqttClient.builder()
            .useMqttVersion3()
            .identifier(clientId)
            .serverHost(host)
            .serverPort(config.brokerPort)
            .automaticReconnectWithDefaultConfig()
            .sslWithDefaultConfig()
            .addConnectedListener {
                // On every reconnect, presence is published as online again, because the broker
                // may have sent the retained offline will while the link was down.
                if (gen != sessionGen.get()) return@addConnectedListener
                Log.i("CatalogMqtt", "MQTT connected $host:${config.brokerPort} uid=$uid gen=$gen")
                markOnline(gen, "已連線，訂閱中…")
                publishPresence(online = true, via = "connect")
                // stop may already have cleared the client, in which case subscribing is skipped.
                val c = client ?: return@addConnectedListener
                if (gen == sessionGen.get() && subscribed.compareAndSet(false, true)) subscribeTopics(c, gen)
            }
            .addDisconnectedListener { ctx ->
                if (gen != sessionGen.get()) {
                    Log.i("CatalogMqtt", "MQTT ignore stale disconnect gen=$gen now=${sessionGen.get()}")
                    // disconnect() fails on a client still connecting, so a replaced one would reconnect forever.
                    ctx.reconnector.reconnect(false)
                    return@addDisconnectedListener
                }
                // A disconnect with no cause reports the text "disconnected".
                val msg = ctx.cause?.message ?: "disconnected"
                Log.w("CatalogMqtt", "MQTT disconnected: $msg")
                // This lowers the flag and does not stop the client, so automatic reconnect keeps
                // trying.
                markOffline(gen, msg)
            }
            .buildAsync()
        // Assigned before connecting so the connected listener can read it. cleanSession(false)
        // asks the broker to keep the session across drops, and keepAlive is 45 seconds.
        client = mqtt

        // 遺囑訊息：異常斷線時由 broker 發布 retained presence(online=false)。
        mqtt.connectWith()
            .simpleAuth()
            .username(config.username)
            .password(config.password.toByteArray(Charsets.UTF_8))
            .applySimpleAuth()
            .willPublish()
            .topic(presenceTopic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .payload(lwtPayload)
            .retain(true)
            .applyWillPublish()
            .cleanSession(false)
            .keepAlive(45)
            .send()
            .whenComplete { _, error ->
                if (gen != sessionGen.get()) return@whenComplete
                // A failed first connect reports even though the flag is already false, unlike
                // markOffline.
                if (error != null) {
                    Log.w("CatalogMqtt", "MQTT connect failed: ${error.message}")
                    // restart already cleared the flag, which markOffline would take as no change.
                    isConnected.set(false)
                    onConnectionChanged(false, error.message ?: "connect failed")
                } else {
                    // The connected listener also calls markOnline, so whichever of the two runs
                    // last sets the detail text.
                    markOnline(gen, "已連線")
                }
            }
        }
    }

    // Reports on every call, even when already online, so each step's detail text reaches
    // onConnectionChanged.
    private fun markOnline(gen: Int, detail: String) {
        if (gen != sessionGen.get()) return
        isConnected.set(true)
        onConnectionChanged(true, detail)
    }

    // Only a real change from online to offline is reported.
    private fun markOffline(gen: Int, detail: String) {
        if (gen != sessionGen.get()) return
        if (isConnected.getAndSet(false)) {
            onConnectionChanged(false, detail)
        }
    }

    // Called from both subscription callbacks before parsing, so any received message counts as
    // proof of life.
    private fun noteTraffic(gen: Int) {
        if (gen != sessionGen.get()) return
        if (!isConnected.get()) {
            // 收到 PUBLISH 代表連線仍活著，恢復為上線。
            Log.i("CatalogMqtt", "MQTT traffic while flagged offline → recover online")
            markOnline(gen, "已連線（收發中）")
        }
    }

    // Topics are copied once. Blank values mean stopInternal has run, and nothing is subscribed.
    private fun subscribeTopics(asyncClient: Mqtt3AsyncClient, gen: Int) {
        if (gen != sessionGen.get()) return
        val cat = catalogTopic
        val cmd = cmdTopic
        if (cat.isBlank() || cmd.isBlank()) return

        asyncClient.subscribeWith()
            .topicFilter(cat)
            .qos(MqttQos.AT_LEAST_ONCE)
            .callback { publish -> if (gen != sessionGen.get()) return@callback; noteTraffic(gen)
                // The remaining bytes of the payload buffer are copied. A message with no payload
                // gives null and onCatalogNotify(null); an empty one gives an empty array for the
                // parser.
                val buf = publish.payload.orElse(null)
                val bytes = buf?.let { bb ->
                    ByteArray(bb.remaining()).also { bb.get(it) }
                }
                val note = bytes?.let { parseCatalogMqttPayload(it) }
                onCatalogNotify(note)
            }
            .send()
            .whenComplete { _, e ->
                if (gen != sessionGen.get()) return@whenComplete
                // A failed catalog subscription is only logged; the online state is left
                // unchanged.
                if (e != null) Log.w("CatalogMqtt", "MQTT subscribe catalog failed: ${e.message}")
                else {
                    Log.i("CatalogMqtt", "MQTT subscribed: $cat")
                    markOnline(gen, "已連線並訂閱 catalog")
                }
            }

        asyncClient.subscribeWith()
            .topicFilter(cmd)
            .qos(MqttQos.AT_LEAST_ONCE)
            .callback { publish -> if (gen != sessionGen.get()) return@callback; noteTraffic(gen)
                val buf = publish.payload.orElse(null)
                val bytes = buf?.let { bb ->
                    ByteArray(bb.remaining()).also { bb.get(it) }
                }
                // Used only for the log line when no parser accepts the payload.
                val raw = bytes?.let { String(it, Charsets.UTF_8) }.orEmpty()
                // The first parser that returns non-null wins, so a payload accepted as dispense
                // is never tried as ping or settings.
                val disp = bytes?.let { parseAppDispenseCmd(it) }
                if (disp != null) {
                    Log.i("CatalogMqtt", "MQTT dispense cmd: ${disp.requestId} Y=${disp.row} X=${disp.col}")
                    onDispenseCmd(disp)
                } else {
                    val ping = bytes?.let { parseAppPingCmd(it) }
                    if (ping != null) {
                        Log.i("CatalogMqtt", "MQTT ping cmd: ${ping.requestId}")
                        onPingCmd(ping)
                    } else {
                        // SETTINGS 指令
                        val settings = bytes?.let { parseAppSettingsCmd(it) }
                        if (settings != null) {
                            Log.i("CatalogMqtt", "MQTT settings cmd: rev=${settings.settingsRev}")
                            onSettingsCmd(settings)
                        } else {
                            // Only the first 200 characters are logged.
                            Log.w("CatalogMqtt", "MQTT cmd parse failed / ignored: ${raw.take(200)}")
                        }
                    }
                }
            }
            .send()
            .whenComplete { _, e ->
                if (gen != sessionGen.get()) return@whenComplete
                if (e != null) {
                    Log.w("CatalogMqtt", "MQTT subscribe cmd FAILED (check EMQX ACL for $cmd): ${e.message}")
                    // The link itself is up, so it is still reported as online, with a detail
                    // noting the failed cmd subscription.
                    markOnline(gen, "已連線但訂閱 cmd 失敗（請檢查 EMQX ACL）")
                } else {
                    Log.i("CatalogMqtt", "MQTT subscribed: $cmd")
                    markOnline(gen, "已連線並訂閱 $cmd")
                    // Presence is published again once commands can be received.
                    publishPresence(online = true, via = "subscribed")
                }
            }
    }

    // The future completes with true on the broker's acknowledgement, and with false when there is
    // no uid or all three attempts fail. The shown paths never complete it exceptionally.
    fun publishDispenseResult(resultJson: JSONObject): CompletableFuture<Boolean> {
        val uid = deviceUid
        if (uid.isBlank()) {
            Log.w("CatalogMqtt", "MQTT publish result skipped: no uid")
            return CompletableFuture.completedFuture(false)
        }
        if (!isConnected.get()) {
            // 即便 flag 為 false 仍嘗試發布；成功後會 markOnline
            Log.w("CatalogMqtt", "MQTT publish while flagged offline — still attempting publish")
        }
        val topic = "vending/$uid/dispense_result"
        val payload = resultJson.toString().toByteArray(Charsets.UTF_8)
        val future = CompletableFuture<Boolean>()
        attemptPublishResult(topic, payload, attempt = 1, maxAttempts = 3, future = future)
        return future
    }

    // The delay is at least 50 ms, on a daemon thread, so a pending retry does not keep the
    // process alive.
    private fun scheduleRetry(delayMs: Long, topic: String, payload: ByteArray, attempt: Int, maxAttempts: Int, future: CompletableFuture<Boolean>) {
        val t = Thread {
            try { Thread.sleep(delayMs.coerceAtLeast(50L)) } catch (_: InterruptedException) {}
            attemptPublishResult(topic, payload, attempt, maxAttempts, future)
        }
        t.isDaemon = true
        t.name = "mqtt-result-retry"
        t.start()
    }

    private fun attemptPublishResult(topic: String, payload: ByteArray, attempt: Int, maxAttempts: Int, future: CompletableFuture<Boolean>) {
        val c = client
        // The generation is read at send time, so a success that lands after a restart does not
        // mark the new session online.
        val gen = sessionGen.get()
        if (c == null) {
            Log.w("CatalogMqtt", "MQTT publish result skipped: no client (attempt $attempt)")
            if (attempt >= maxAttempts) { future.complete(false); return }
            // With no client, retries wait 300 ms and then 600 ms, and the third miss completes
            // false.
            scheduleRetry(attempt * 300L, topic, payload, attempt + 1, maxAttempts, future)
            return
        }
        try {
            c.publishWith()
                .topic(topic)
                .qos(MqttQos.AT_LEAST_ONCE)
                .payload(payload)
                .send()
                .whenComplete { _, e ->
                    if (e != null) {
                        Log.w("CatalogMqtt", "MQTT publish result failed attempt $attempt/$maxAttempts (ACL publish $topic?): ${e.message}")
                        // Failed sends retry after 350 ms and then 700 ms; the third failure
                        // completes false.
                        if (attempt >= maxAttempts) { future.complete(false) }
                        else { scheduleRetry(attempt * 350L, topic, payload, attempt + 1, maxAttempts, future) }
                    } else {
                        Log.i("CatalogMqtt", "MQTT published: $topic (attempt $attempt)")
                        markOnline(gen, "已連線（已回報出貨）")
                        future.complete(true)
                    }
                }
        } catch (e: Exception) {
            Log.w("CatalogMqtt", "MQTT publish result error attempt $attempt: ${e.message}")
            if (attempt >= maxAttempts) { future.complete(false) }
            else { scheduleRetry(attempt * 350L, topic, payload, attempt + 1, maxAttempts, future) }
        }
    }

    // Same teardown as restart, always with the stopped notice, under the same lock.
    fun stop() {
        synchronized(this) {
            stopInternal(notifyStopped = true)
        }
    }

    /**
     * 已連線時補發 retained presence online。
     */
    fun refreshPresenceOnline() {
        // Nothing is published while flagged offline, so a keepalive cannot announce online
        // without a live connection.
        if (!isConnected.get()) return
        publishPresence(online = true, via = "keepalive")
    }

    private fun publishPresence(online: Boolean, via: String) {
        val c = client ?: return
        val uid = deviceUid.trim()
        // Falls back to building the topic from the uid when presenceTopic is blank; with no uid,
        // nothing is published.
        val topic = presenceTopic.ifBlank { if (uid.isNotBlank()) "vending/$uid/presence" else "" }
        if (uid.isBlank() || topic.isBlank()) return
        try {
            c.publishWith()
                .topic(topic)
                .qos(MqttQos.AT_LEAST_ONCE)
                .payload(presencePayloadBytes(uid, online, via))
                .retain(true)
                .send()
                .whenComplete { _, e ->
                    if (e != null) Log.w("CatalogMqtt", "MQTT presence publish failed via=$via: ${e.message}")
                    else Log.i("CatalogMqtt", "MQTT presence published online=$online via=$via topic=$topic")
                }
        } catch (e: Exception) {
            Log.w("CatalogMqtt", "MQTT presence publish error via=$via: ${e.message}")
        }
    }

    // The generation is bumped first, so callbacks still in flight are already stale before the
    // fields are cleared.
    private fun stopInternal(notifyStopped: Boolean) {
        sessionGen.incrementAndGet()
        val c = client
        // uid and topic are copied before clearing so the offline presence can still be addressed.
        // In MQTT a normal disconnect does not trigger the will, so offline is published
        // explicitly.
        val uidSnapshot = deviceUid
        val topicSnapshot = presenceTopic.ifBlank { if (uidSnapshot.isNotBlank()) "vending/$uidSnapshot/presence" else "" }
        client = null
        deviceUid = ""
        catalogTopic = ""
        cmdTopic = ""
        presenceTopic = ""
        isConnected.set(false)
        if (notifyStopped) onConnectionChanged(false, "已停止")
        if (c == null) return
        if (uidSnapshot.isNotBlank() && topicSnapshot.isNotBlank()) {
            try {
                c.publishWith()
                    .topic(topicSnapshot)
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .payload(presencePayloadBytes(uidSnapshot, false, "stop"))
                    .retain(true)
                    .send()
            } catch (_: Exception) { /* 停止時 best-effort */ }
        }
        // The disconnect result is ignored, and a throw here is swallowed.
        try {
            c.disconnect().whenComplete { _, _ -> }
        } catch (_: Exception) {}
    }
}
