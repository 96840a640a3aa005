/*
 * Builds the welcome pages as composables. Each page wraps its content in PageFrame with a page
 * index, title, tagline and a footer of VantaButtons, and moves on only through the next or
 * onFinish callback its caller passes in. The accent colour comes from the caller and every page
 * draws with it, while AccentPage reports a new choice back through onSelect so the caller can
 * re-theme at once. Wi-Fi state comes from a ConnectivityManager callback held in Compose state.
 * The AI page keeps its form in saveable state, loads stored values on IO and passes validated
 * input to saveAi.
 */
package com.galtara.vanta.welcome

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass
import com.galtara.vanta.core.vantaSpring
import com.galtara.vanta.core.Byo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Placeholder name Android reports when a network's SSID can't be read; it is mapped to null so
 * the UI shows generic text instead.
 */
private const val WifiUnknownSsid = "<unknown ssid>"

/** The six accent presets. */
val Accents: List<Accent> = listOf(
    Accent("Void cyan", "35E0FF"),
    Accent("Ion violet", "9B8CFF"),
    Accent("Signal lime", "8CFF6A"),
    Accent("Ember", "FFB347"),
    Accent("Pulse rose", "FF5C93"),
    Accent("Frost", "CFE3FF"),
)

// ── Page 0 — Hello (dark→lit wordmark + accent light sweep) ───────────────────

@Composable
fun HelloPage(accent: Color, next: () -> Unit) {
    // Position of the light band, from 0 to 1; at both ends the drawing maps it fully off the
    // text.
    val sweep = remember { Animatable(0f) }   // light sweep left→right
    // Alpha of the wordmark text; it starts dim at 0.18 and the intro raises it to full.
    val lit = remember { Animatable(0.18f) }  // glass lit level

    // Keyed on Unit, so the intro plays once each time the page enters composition; leaving the
    // page cancels this coroutine, which is the only thing that ends the endless loop below.
    LaunchedEffect(Unit) {
        delay(250)
        // The wordmark lights up while the first sweep runs.
        launch { lit.animateTo(1f, tween(1200, easing = FastOutSlowInEasing)) }
        // The lit animation runs in a child launch so it overlaps this 1500 ms sweep; this call
        // suspends, so the loop starts only after the first sweep ends, then repeats every 5200 +
        // 1800 ms, about seven seconds.
        sweep.animateTo(1f, tween(1500, easing = FastOutSlowInEasing))
        // Then a brief accent trail sweeps across the wordmark once per loop.
        while (true) { delay(5200); sweep.snapTo(0f); sweep.animateTo(1f, tween(1800, easing = LinearEasing)) }
    }

    // The weighted spacers, 1 above and 1.4 below, set the wordmark a little above the middle of
    // the free height.
    PageFrame(
        index = 0, title = "",
        line = "Your phone, lit from one edge.", accent = accent,
        body = {
            Spacer(Modifier.weight(1f))
            Text(
                "VANTA",
                color = VantaTokens.text.copy(alpha = lit.value),
                fontSize = 84.sp, fontWeight = FontWeight.Light, letterSpacing = 18.sp,
                modifier = Modifier
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        // Content is drawn first so the SrcAtop rect below keeps only pixels where
                        // glyphs already exist; the offscreen layer limits that blend to the text
                        // rather than whatever lies behind it.
                        drawContent()
                        // Sweep a thin bright band across the glass wordmark.
                        val w = size.width
                        // The band centre runs from -0.5w to 1.5w. With w = 400, sweep 0 gives x =
                        // -200 and a band from -340 to -60, off the left edge; sweep 0.5 gives x =
                        // 200, the centre; sweep 1 gives 600, past the right edge.
                        val x = (sweep.value * w * 2f) - w * 0.5f
                        // The gradient spans 0.7w, transparent at both ends, accent at the 0.4 and
                        // 0.6 stops and white at the middle, so the band fades in and out.
                        drawRect(
                            Brush.horizontalGradient(
                                0f to Color.Transparent, 0.4f to accent,
                                0.5f to Color.White, 0.6f to accent, 1f to Color.Transparent,
                                startX = x - w * 0.35f, endX = x + w * 0.35f,
                            ),
                            blendMode = BlendMode.SrcAtop,
                        )
                    },
            )
            Spacer(Modifier.weight(1.4f))
        },
        footer = { VantaButton("Begin", accent, onClick = next) },
    )
}

// ── Page 1 — Connect Wi-Fi ─────────────────────────────────────────────────────

@Composable
private fun rememberWifiState(): WifiState {
    val ctx = LocalContext.current
    // Plain remember, so after recreation the state reads as not connected until the callback
    // reports again; callback writes go through this snapshot state and recompose readers.
    var state by remember { mutableStateOf(WifiState(false, null)) }
    // Keyed on ctx, so a new context unregisters the old callback and registers a fresh one.
    DisposableEffect(ctx) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // The soft cast yields null when transportInfo isn't a WifiInfo; the quotes
                // Android wraps around SSIDs are stripped, so "Home" in quotes becomes Home.
                val ssid = (caps.transportInfo as? WifiInfo)?.ssid?.trim('"')
                // Any capabilities report marks the state connected, even when no readable name
                // comes with it.
                state = WifiState(true, ssid?.takeIf { it != WifiUnknownSsid })
            }

            // Losing the network clears both the flag and the name.
            override fun onLost(network: Network) {
                state = WifiState(false, null)
            }
        }
        // The request is limited to Wi-Fi transport, so other networks never reach the callback.
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        // A failed registration is swallowed, leaving the state at not connected.
        runCatching { cm.registerNetworkCallback(req, cb) }
        // Unregistering is wrapped the same way, so disposal does not throw when registration had
        // failed.
        onDispose { runCatching { cm.unregisterNetworkCallback(cb) } }
    }
    return state
}

@Composable
fun ConnectPage(accent: Color, next: () -> Unit) {
    // Context is kept for launching the system network panel from the footer button.
    val ctx = LocalContext.current
    // Observe the connected network SSID so the orb reacts.
    val wifi = rememberWifiState()
    // Glow springs to 1 when connected and 0.15 when not; it drives both the orb and the card's
    // glass alpha of 0.6 × glow, so 0.6 or 0.09.
    val glow by animateFloatAsState(
        if (wifi.connected) 1f else 0.15f, vantaSpring(), label = "wifiGlow",
    )

    PageFrame(
        index = 1, title = "Connect",
        line = "Join a Wi-Fi network so Vanta can set the time and reach your assistant.",
        accent = accent,
        body = {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .vantaGlass(VantaTokens.radiusCard, accent,
                        baseAlpha = 0.6f * glow)
                    .padding(22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Orb(accent, glow, Modifier.size(44.dp))
                Spacer(Modifier.width(18.dp))
                Column {
                    Text(
                        if (wifi.connected) "Connected" else "Not connected",
                        color = VantaTokens.text, fontSize = 20.sp,
                    )
                    // Falls back in order: the SSID, then "Wi-Fi" for a connected network with an
                    // unreadable name, then "No network yet".
                    Text(
                        wifi.ssid ?: if (wifi.connected) "Wi-Fi" else "No network yet",
                        color = VantaTokens.textDim, fontSize = 15.sp,
                    )
                }
            }
        },
        footer = {
            // One tap opens the system network panel.
            VantaButton("Choose a network", accent, filled = !wifi.connected, onClick = { openWifiPanel(ctx) })
            VantaButton(
                if (wifi.connected) "Continue" else "Skip for now",
                accent, filled = wifi.connected, onClick = next,
            )
        },
    )
}

/**
 * Tries the floating Wi-Fi panel first and falls back to the full Wi-Fi settings screen when no
 * activity handles the panel intent.
 */
private fun openWifiPanel(ctx: Context) {
    try { ctx.startActivity(Intent(Settings.Panel.ACTION_WIFI)) }
    catch (e: ActivityNotFoundException) { ctx.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
}

/** A glass orb that glows with [level]. */
@Composable
fun Orb(accent: Color, level: Float, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Half the shorter side, so the orb stays round in non-square bounds.
        val r = size.minDimension / 2f
        // outer glow
        drawCircle(
            Brush.radialGradient(listOf(accent.copy(alpha = 0.45f * level), Color.Transparent),
                center = center, radius = r),
            radius = r,
        )
        // Core alpha is 0.65 × level + 0.35, so it never drops below 0.35: level 0.15 gives about
        // 0.45 and level 1 gives 1.0. The halo alpha, by contrast, scales from zero with level.
        drawCircle(accent.copy(alpha = 0.65f * level + 0.35f), radius = r * 0.32f)
    }
}

// ── Page 2 — Google account (only when Google is on the device) ──────────────

/** Whether Google Play services is installed; the manifest's queries entry makes it visible. */
object Google {
    fun present(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo("com.google.android.gms", 0) }.isSuccess
}

@Composable
fun GooglePage(accent: Color, next: () -> Unit) {
    val ctx = LocalContext.current
    PageFrame(
        index = 2, title = "Google",
        line = "Sign in with your Google account to bring your apps, contacts and backups along.",
        accent = accent,
        footer = {
            // The sign-in itself is the system's own add-account screen, limited to Google.
            VantaButton("Sign in", accent, onClick = {
                ctx.startActivity(Intent(Settings.ACTION_ADD_ACCOUNT)
                    .putExtra(Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google")))
            })
            VantaButton("Continue", accent, filled = false, onClick = next)
        },
    )
}

// ── Page 3 — Accent picker (six glass swatches) ────────────────────────────────

@Composable
fun AccentPage(accent: Color, selectedArgb: Int, onSelect: (Int) -> Unit, next: () -> Unit) {
    // Context and scope let a tap persist the accent off the main thread.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A selectedArgb that matches no preset falls back to the first preset for the name shown
    // below, but swatches compare against the raw value, so none then appears selected.
    val sel = Accents.firstOrNull { it.argb == selectedArgb } ?: Accents.first()
    PageFrame(
        index = 3, title = "Your accent",
        line = "One light source, your colour. The whole system follows it.",
        accent = accent,
        body = {
            Spacer(Modifier.height(12.dp))
            // Two rows of three swatches. The accent is saved the moment it's
            // tapped so the whole screen re-themes live.
            Accents.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.Top) {
                    row.forEach { a ->
                        Swatch(a, selected = a.argb == selectedArgb) {
                            // onSelect runs first and synchronously, so the theme changes at once;
                            // the write runs on IO so the tap never waits on storage.
                            onSelect(a.argb)
                            scope.launch(Dispatchers.IO) { saveAccent(ctx, a) }
                        }
                    }
                }
                // Inside the loop, so this spacer follows every row, the last one too, which also
                // separates the grid from the name.
                Spacer(Modifier.height(28.dp))
            }
            Text(sel.name, color = VantaTokens.text, fontSize = 22.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally))
        },
        footer = { VantaButton("Continue", accent, onClick = next) },
    )
}

@Composable
private fun Swatch(accent: Accent, selected: Boolean, onClick: () -> Unit) {
    val color = Color(accent.argb)
    // Selected swatches grow to 1.15×; both values use the shared spring, so quick taps retarget
    // an animation already running.
    val scale by animateFloatAsState(if (selected) 1.15f else 1f, vantaSpring(), label = "swatch")
    val ring by animateFloatAsState(if (selected) 1f else 0f, vantaSpring(), label = "ring")
    // Paired with indication = null, so taps show no ripple.
    val source = remember { MutableInteractionSource() }
    // The 84dp touch target sits outside the scaling visuals, so the
    // selected scale never enlarges it.
    Box(
        Modifier.size(84.dp).clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The glow fills the whole 84 dp box with alpha 0.35 × ring, so it is invisible when
        // unselected.
        Canvas(Modifier.fillMaxSize()) {
            // Soft glow behind the swatch, brightening with the ring.
            drawCircle(
                Brush.radialGradient(listOf(color.copy(alpha = 0.35f * ring), Color.Transparent),
                    center = center, radius = size.minDimension / 2f),
            )
        }
        // Scale in graphicsLayer changes only drawing, so layout stays 48 dp. The ring's alpha
        // runs from 0.3 unselected to 1.0 selected, and the 6 dp padding leaves a 36 dp disc
        // inside it.
        Box(
            Modifier
                .size(48.dp)
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .border(1.5.dp, color.copy(alpha = 0.3f + 0.7f * ring), CircleShape)
                .padding(6.dp) // gap between the ring and the disc
                .background(color, CircleShape),
        )
    }
}

// ── Page 4 — BYO AI ────────────────────────────────────────────────────────────

@Composable
fun AiPage(accent: Color, next: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps provider and both fields across recreation; err and saving use plain
    // remember and reset.
    var provider by rememberSaveable { mutableStateOf(Byo.Provider.OPENAI) }
    var baseUrl by rememberSaveable { mutableStateOf("") }
    var apiKey by rememberSaveable { mutableStateOf("") }
    // Error text shown under the fields; any edit clears it.
    var err by remember { mutableStateOf<String?>(null) }
    // While true the Save button is disabled, blocking double submits.
    var saving by remember { mutableStateOf(false) }

    // Load the saved config once on entry; only fill the fields if nothing
    // was typed while the query ran.
    LaunchedEffect(Unit) {
        // The query runs on IO; the result carries a provider, base URL and API key.
        val saved = withContext(Dispatchers.IO) { loadSavedAi(ctx) }
        // Only the two text fields are tested, so restored or freshly typed values keep the loaded
        // config from overwriting them.
        if (baseUrl.isEmpty() && apiKey.isEmpty()) {
            provider = saved.provider
            baseUrl = saved.baseUrl
            apiKey = saved.apiKey
        }
    }

    // Field edits are trimmed on every change, so leading and trailing spaces never reach state;
    // the base URL placeholder follows the chosen provider.
    PageFrame(
        index = 4, title = "Bring your\nown AI",
        line = "Vanta Voice talks to a model you choose. Your key stays on this phone.",
        accent = accent,
        body = {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
                // Both segments take weight 1, splitting the row evenly.
                Segment("OpenAI-compatible", provider == Byo.Provider.OPENAI, accent, Modifier.weight(1f)) {
                    provider = Byo.Provider.OPENAI
                }
                Segment("Zo", provider == Byo.Provider.ZO, accent, Modifier.weight(1f)) { provider = Byo.Provider.ZO }
            }
            Spacer(Modifier.height(16.dp))
            VantaField("Base URL", baseUrl, { baseUrl = it.trim(); err = null }, accent,
                KeyboardType.Uri, if (provider == Byo.Provider.ZO) "https://your-zo-host" else "https://api.openai.com/v1")
            Spacer(Modifier.height(12.dp))
            VantaField("API key", apiKey, { apiKey = it.trim(); err = null }, accent,
                KeyboardType.Password, "sk-…", password = true)
            err?.let {
                // Shown only while err is non-null.
                Spacer(Modifier.height(12.dp))
                Text(it, color = VantaTokens.danger, fontSize = 14.sp)
            }
        },
        footer = {
            VantaButton("Save", accent, enabled = !saving) {
                val candidate = Setup.Ai(provider, baseUrl.trimEnd('/'), apiKey)
                // validateAi returns a collection of messages; only the first is shown, and saving
                // stops there.
                val problems = Setup.validateAi(candidate)
                if (problems.isNotEmpty()) { err = problems.first(); return@VantaButton }
                // Set before launching, so the button disables in the same frame as the tap.
                saving = true
                // saveAi receives next for completion and an error handler that shows the message
                // and clears saving so the user can retry.
                scope.launch { saveAi(ctx, candidate, onComplete = next, onStart = { saving = true }, onError = { err = it; saving = false }) }
            }
            VantaButton("Skip", accent, filled = false, onClick = next)
        },
    )
}

@Composable
private fun Segment(text: String, selected: Boolean, accent: Color, modifier: Modifier, onClick: () -> Unit) {
    // Glass alpha springs between 0 and 0.6, while the edge colour switches at once between accent
    // and edgeDim.
    val a by animateFloatAsState(if (selected) 0.6f else 0f, vantaSpring(), label = "seg")
    val source = remember { MutableInteractionSource() }
    Box(
        modifier.height(48.dp)
            .vantaGlass(VantaTokens.radiusChip, if (selected) accent else VantaTokens.edgeDim, baseAlpha = a)
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Label brightness follows selection too, full text colour versus dim.
        Text(text, color = if (selected) VantaTokens.text else VantaTokens.textDim, fontSize = 15.sp)
    }
}

@Composable
private fun VantaField(label: String, value: String, onChange: (String) -> Unit,
                       accent: Color, keyboard: KeyboardType, placeholder: String,
                       password: Boolean = false) {
    // No OutlinedTextField well — just a glass label and a bare input line.
    Column(
        Modifier.fillMaxWidth()
            .vantaGlass(VantaTokens.radiusChip, VantaTokens.edgeDim)
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        Text(label, color = accent, fontSize = 12.sp, letterSpacing = 1.sp) // eyebrow = accent
        // Manual placeholder: BasicTextField has no hint slot.
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            // The placeholder sits in the same TopStart box under the field at the same 17 sp, so
            // it lines up with typed text and vanishes at the first character.
            if (value.isEmpty()) {
                Text(
                    placeholder, color = VantaTokens.textDim.copy(alpha = 0.5f), fontSize = 17.sp,
                )
            }
            // Password mode masks only what is displayed; onChange still receives the real text.
            // Autocorrect is off so URLs and keys aren't altered.
            BasicTextField(
                value = value, onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = VantaTokens.text, fontSize = 17.sp),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboard),
                singleLine = true,
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(accent),
            )
        }
    }
}

// ── Page 5 — Rail tutorial ─────────────────────────────────────────────────────

@Composable
fun RailPage(accent: Color, onFinish: () -> Unit) {
    // RailTutorial takes weight 1, filling all height left in the body column above the footer.
    PageFrame(
        index = 5, title = "Meet the rail",
        line = "No buttons. One line of light at the bottom does it all.",
        accent = accent,
        body = {
            RailTutorial(accent, Modifier.fillMaxWidth().weight(1f))
        },
        footer = { VantaButton("Finish", accent, onClick = onFinish) },
    )
}
