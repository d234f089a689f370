/*
 * Builds the Wi‑Fi settings tab. It shows live connection status from VendingWifiStatus, toggles
 * the radio, opens the system Wi‑Fi panel, runs an in‑app scan, and saves or connects with an SSID
 * and password held in DevicePreferences. All state lives in remembered MutableState values inside
 * SettingsWifiTabContent. Its local functions change that state and launch coroutines in the
 * composition's scope, so pending work is cancelled when the tab leaves composition. The scan path
 * runs through a permission launcher into performScan, and the panel path returns through
 * panelLauncher into refreshAfterPanel. Every path writes the one shared statusMessage line, so
 * the latest writer wins.
 */
package com.brivivik.vendingcatalog.ui.settings

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.net.VendingWifiScanAp
import com.brivivik.vendingcatalog.net.VendingWifiSnapshot
import com.brivivik.vendingcatalog.net.VendingWifiStatus
import com.brivivik.vendingcatalog.ui.KioskSystemUi
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import com.brivivik.vendingcatalog.ui.theme.VendingColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all tab state and the actions that change it, then lays out status, radio switch, panel
 * button, scan list, credential fields and action buttons inside one SettingsCard.
 */
@Composable
fun SettingsWifiTabContent(
    strings: AppStrings,
    preferences: DevicePreferences,
) {
    val context = LocalContext.current
    // Null when the context is not a ComponentActivity. In that case the activity result launchers
    // are never used: the panel opens through VendingWifiStatus.openSystemWifiPicker, and scan
    // permission cannot be requested.
    val activity = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    // Read once on first composition, then rewritten by the 1500 ms polling loop, the refresh
    // button, refreshAfterPanel and the radio switch path.
    val snapshot = remember { mutableStateOf(VendingWifiStatus.snapshot(context)) }
    // Both credential fields start from preferences, but edits stay local until saveCreds writes
    // them back.
    val ssidText = remember { mutableStateOf(preferences.wifiSsid) }
    val passwordText = remember { mutableStateOf(preferences.wifiPassword) }
    val statusMessage = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }
    // Set only by startInAppScan just before asking for permission, so the permission callback
    // starts a scan only when this tab asked for one. Both callback branches clear it.
    val permissionRequested = remember { mutableStateOf(false) }
    val scanList = remember { mutableStateOf<List<VendingWifiScanAp>>(emptyList()) }
    // Trimmed SSID used to highlight the matching scan row. It follows text field edits, row taps,
    // saveCreds and the SSID synced after the panel closes.
    val selectedFromScan = remember {
        mutableStateOf(preferences.wifiSsid.trim())
    }
    val connecting = remember { mutableStateOf(false) }

    // Re-applies immersive mode a few times, since system panels may bring the navigation bar back.
    fun keepNavHidden() {
        // Does nothing without an activity, or when preferences ask for the navigation bar to stay
        // visible.
        if (activity != null && !preferences.showSystemNavigationBar) {
            KioskSystemUi.reapplyImmersiveIfNeeded(activity, showNavigationBar = false)
            scope.launch {
                // Counting the first call, immersive mode is applied at about 0, 50, 200, 550,
                // 1250 and 2450 ms, since the delays add up.
                for (delayMs in longArrayOf(50L, 150L, 350L, 700L, 1200L)) {
                    delay(delayMs)
                    KioskSystemUi.reapplyImmersiveIfNeeded(activity, showNavigationBar = false)
                }
            }
        }
    }

    // Waits 400 ms before re-reading status and syncing the SSID, then hides navigation again.
    // Runs after every panel return and after each fallback picker launch.
    fun refreshAfterPanel() {
        keepNavHidden()
        scope.launch {
            delay(400)
            keepNavHidden()
            snapshot.value = VendingWifiStatus.snapshot(context)
            val synced = VendingWifiStatus.syncConnectedSsidToPrefs(context, preferences)
            // A non-null result is taken as the connected SSID. It replaces the SSID field and the
            // highlight, while the password field is left as it was. If ipv4 is still null, the
            // message shows a pending placeholder instead of an address.
            if (synced != null) {
                ssidText.value = synced
                selectedFromScan.value = synced
                statusMessage.value =
                    "系統已連上「$synced」· IP ${snapshot.value.ipv4 ?: "取得中…"}" +
                        "（密碼由系統保存；下方密碼欄供 A133／自動重連）"
            } else {
                statusMessage.value = "已返回。若剛在系統面板連線，請稍等再看上方狀態。"
            }
        }
    }

    // The result code is ignored, so both a confirmed and a cancelled return trigger the same
    // refresh.
    val panelLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { refreshAfterPanel() }

    val scanPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result.values.any { it } || VendingWifiStatus.hasScanPermission(context)
        if (granted && permissionRequested.value) {
            permissionRequested.value = false
            performScan(scope, scanning, statusMessage, context, scanList)
        } else if (!granted) {
            permissionRequested.value = false
            statusMessage.value = "無權限做 App 掃描。請改用「系統 Wi‑Fi 面板」（不需掃描權限）。"
        }
    }

    // Keyed on Unit, so it starts once per entry into composition and loops until the tab leaves.
    // Each snapshot call runs on the composition's dispatcher.
    LaunchedEffect(Unit) {
        while (true) {
            snapshot.value = VendingWifiStatus.snapshot(context)
            delay(1500)
        }
    }

    // Stores the SSID exactly as typed, untrimmed. The password type is 0 for an empty password
    // and 2 otherwise. The field and highlight are then re-read from preferences so they show what
    // was actually stored.
    fun saveCreds(showToast: Boolean = true) {
        preferences.wifiSsid = ssidText.value
        preferences.wifiPassword = passwordText.value
        preferences.wifiPwdType = if (passwordText.value.isEmpty()) 0 else 2
        ssidText.value = preferences.wifiSsid
        selectedFromScan.value = preferences.wifiSsid.trim()
        if (showToast) {
            statusMessage.value = "已儲存 SSID／密碼（供自動重連／A133）"
        }
    }

    fun openSystemWifi() {
        keepNavHidden()
        statusMessage.value = "開啟系統 Wi‑Fi 面板…"
        // On Android 10 (API 29) and later, the inline Wi‑Fi panel opens; older versions open the
        // full Wi‑Fi settings screen.
        val panel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent(Settings.Panel.ACTION_WIFI)
        } else {
            Intent(Settings.ACTION_WIFI_SETTINGS)
        }
        // Launching can throw, for example when no activity handles the intent. The failure branch
        // then tries the picker. When the launcher path succeeds, the refresh happens only later
        // in its result callback.
        runCatching {
            if (activity != null) {
                panelLauncher.launch(panel)
            } else if (VendingWifiStatus.openSystemWifiPicker(context)) {
                statusMessage.value = "已開啟系統 Wi‑Fi"
                refreshAfterPanel()
            } else {
                statusMessage.value = "無法開啟系統 Wi‑Fi 設定"
            }
        }.onFailure {
            if (VendingWifiStatus.openSystemWifiPicker(context)) {
                statusMessage.value = "已開啟系統 Wi‑Fi 設定"
                refreshAfterPanel()
            } else {
                statusMessage.value = "無法開啟系統 Wi‑Fi：${it.message}"
            }
        }
    }

    // With permission missing, this asks for it and returns, and the scan resumes in
    // scanPermissionLauncher's callback. With permission held, it scans at once.
    fun startInAppScan() {
        if (scanning.value) return
        if (!VendingWifiStatus.hasScanPermission(context)) {
            if (activity != null) {
                permissionRequested.value = true
                scanPermissionLauncher.launch(VendingWifiStatus.scanPermissionNames())
            } else {
                statusMessage.value = "無法請求權限。請改用「系統 Wi‑Fi 面板」。"
            }
            return
        }
        performScan(scope, scanning, statusMessage, context, scanList)
    }

    fun connectInApp() {
        if (connecting.value) return
        // Saves silently first, so the connect attempt works from the values currently in the
        // fields rather than older stored ones.
        saveCreds(showToast = false)
        // Disables the connect button until awaitWifiConnection clears the flag.
        connecting.value = true
        statusMessage.value = "App 連線中…"
        // connectNow sends the saved SSID; awaitWifiConnection then polls for an IPv4 address and
        // clears connecting on both outcomes.
        scope.launch {
            awaitWifiConnection(context, preferences, statusMessage, snapshot, connecting)
        }
    }

    SettingsCard(strings.settingsTabWifi) {
        Text(
            text = strings.settingsWifiTabHint,
            color = VendingColors.Muted,
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        WifiStatusLines(snapshot = snapshot.value)
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (snapshot.value.radioEnabled) "Wi‑Fi 射頻：ON" else "Wi‑Fi 射頻：OFF",
                modifier = Modifier.weight(1f),
                color = VendingColors.Title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The switch reflects only snapshot.radioEnabled, so after a tap it keeps its old
            // position until snapshot is rewritten, by applyRadioAndRefresh or by the next poll.
            Switch(
                checked = snapshot.value.radioEnabled,
                onCheckedChange = {
                    scope.launch { applyRadioAndRefresh(context, it, snapshot) }
                },
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Button(
            onClick = { openSystemWifi() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VendingColors.Primary),
        ) {
            Text("系統 Wi‑Fi 面板", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            text = "建議優先：掃描／輸入密碼／連線都由系統處理",
            modifier = Modifier.padding(top = 4.dp),
            color = VendingColors.Muted,
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { startInAppScan() },
                enabled = !scanning.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VendingColors.PrimaryDark),
            ) {
                Text(
                    if (scanning.value) "掃描中…" else "App 內掃描",
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Re-reads status at once and reports connected or not, showing a dash when no IPv4
            // address is known.
            Button(
                onClick = {
                    snapshot.value = VendingWifiStatus.snapshot(context)
                    val ok = if (snapshot.value.connected) "已連線" else "未連線"
                    statusMessage.value = "狀態已刷新 · $ok · IP ${snapshot.value.ipv4 ?: "—"}"
                },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VendingColors.Muted),
            ) {
                Text("刷新狀態")
            }
        }
        // The list block disappears whenever scanList is empty, including after a successful scan
        // that found nothing.
        if (scanList.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(VendingColors.PillGrayBg)
                    .padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // At most 24 rows are shown, in the order scanWifiResult returned them. The
                // highlight needs an exact match against the trimmed field value: typing " Shop "
                // highlights a row named "Shop".
                scanList.value.take(24).forEach { ap ->
                    val selected = ap.ssid == selectedFromScan.value
                    ScanApRow(
                        ap = ap,
                        selected = selected,
                        onClick = {
                            selectedFromScan.value = ap.ssid
                            ssidText.value = ap.ssid
                            if (!ap.secured) passwordText.value = ""
                            else if (ap.ssid == preferences.wifiSsid) {
                                passwordText.value = preferences.wifiPassword
                            }
                            statusMessage.value =
                                "已選「${ap.ssid}」" + if (ap.secured) "，請輸入密碼" else "（開放網路）"
                        },
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "本機記住（自動重連／A133）",
            color = VendingColors.PrimaryDark,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(6.dp))
        OutlinedTextField(
            value = ssidText.value,
            onValueChange = {
                ssidText.value = it
                selectedFromScan.value = it.trim()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.settingsWifiSsid) },
            placeholder = { Text("SSID") },
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = passwordText.value,
            onValueChange = { passwordText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.settingsWifiPassword) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { saveCreds() },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VendingColors.PrimaryDark),
            ) {
                Text("儲存")
            }
            Button(
                onClick = { connectInApp() },
                enabled = !connecting.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VendingColors.Primary),
            ) {
                Text(
                    if (connecting.value) "連線中…" else "App 連線",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Starts empty, so no message line is shown until some action writes one.
        if (statusMessage.value.isNotBlank()) {
            Text(
                text = statusMessage.value,
                modifier = Modifier.padding(top = 8.dp),
                color = VendingColors.PrimaryDark,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Used both by the direct scan path and by the post-permission path, so it keeps its own re-entry
 * guard on scanning. scanWifiResult returns a Result, and getOrThrow turns its failure into an
 * exception that runCatching catches.
 */
private fun performScan(
    scope: kotlinx.coroutines.CoroutineScope,
    scanning: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    context: android.content.Context,
    scanList: MutableState<List<VendingWifiScanAp>>,
) {
    if (scanning.value) return
    scanning.value = true
    statusMessage.value = "App 內掃描中…"
    scope.launch {
        withContext(Dispatchers.IO) {
            // scanWifiResult runs on the IO dispatcher, and any exception it throws becomes the
            // failure branch. Both branches clear scanning, so the button always re-enables. On
            // failure the previous scanList stays shown.
            runCatching { scanWifiResult(context).getOrThrow() }
        }.fold(
            onSuccess = { list ->
                scanning.value = false
                scanList.value = list
                statusMessage.value = if (list.isEmpty()) {
                    "App 掃描無結果。請改用上方「系統 Wi‑Fi 面板」選熱點。"
                } else {
                    "App 掃描：${list.size} 個熱點"
                }
            },
            onFailure = {
                scanning.value = false
                statusMessage.value =
                    "App 掃描失敗：${it.message ?: it}。請改用「系統 Wi‑Fi 面板」。"
            },
        )
    }
}

/**
 * Four status lines: connection state, colored green or red by connected; SSID and IPv4, each
 * shown as a dash when null; and which Wi‑Fi API the board reports.
 */
@Composable
private fun WifiStatusLines(snapshot: VendingWifiSnapshot) {
    val statusColor = if (snapshot.connected) VendingColors.Success else VendingColors.Danger
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = if (snapshot.connected) "連線：已連上" else "連線：未連線",
            color = statusColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "SSID：${snapshot.ssid ?: "—"}",
            color = VendingColors.Title,
            fontSize = 14.sp,
        )
        Text(
            text = "IPv4：${snapshot.ipv4 ?: "—"}",
            color = VendingColors.Title,
            fontSize = 14.sp,
        )
        Text(
            text = if (snapshot.boardApiAvailable) "主板：A133／tniuds API 可用" else "主板：一般 Android Wi‑Fi",
            color = VendingColors.Muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * One tappable scan entry. Unselected rows still draw a 1 dp transparent border, so selecting a
 * row changes only colors and not the layout. The second line shows signal level in dBm, security,
 * and frequency in MHz.
 */
@Composable
private fun ScanApRow(
    ap: VendingWifiScanAp,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val border = if (selected) VendingColors.Primary else Color.Transparent
    val bg = if (selected) VendingColors.BadgeBlueBg else Color.White
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = ap.ssid,
                color = VendingColors.Title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "${ap.level} dBm · ${if (ap.secured) "加密" else "開放"} · ${ap.frequencyMhz} MHz",
                color = VendingColors.Muted,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Rounded, bordered card with the title on top. Content runs in the card's ColumnScope, so
 * children get the same 10 dp spacing as the title.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(VendingColors.CardBackground)
            .border(1.dp, VendingColors.CardBorder, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = title,
            color = VendingColors.Title,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}
