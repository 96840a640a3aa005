/*
 * Runs the first-launch welcome sequence as six full-screen steps that slide horizontally.
 * WelcomeFlow owns the saved page index and the chosen accent. It passes each page the animated
 * accent and a shared advance callback. Only the last page receives onFinish. skipGoogle is
 * applied on every forward and back move, so step 2 is never shown when Google.present reports
 * false. AmbientOrb and PageRail react to the same page index. PageFrame and VantaButton are the
 * layout and button pieces that the pages build on.
 */
package com.galtara.vanta.welcome

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass
import com.galtara.vanta.core.vantaSpring

/**
 * Sets the counter text, the number of rail segments and the forward clamp. It must match the when
 * branches and the six entries of AmbientOrb's home list, which is indexed by page.
 */
internal const val PAGE_COUNT = 6

/**
 * skipGoogle steps one past this index, so it must stay strictly between the first and last page
 * for the result to remain in 0 until PAGE_COUNT.
 */
private const val GOOGLE_PAGE = 2 // the only step that can be absent

@Composable
fun WelcomeFlow(onFinish: () -> Unit) {
    // rememberSaveable keeps the current step across activity recreation, so a rotation does not
    // restart the flow.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // The accent is stored as an ARGB Int so that it can be saved. It starts at the first entry of
    // Accents.
    var accent by rememberSaveable { mutableStateOf(Accents.first().argb) }
    // Every consumer reads this animated colour, so picking an accent fades the orb, rail, counter
    // and buttons together over 420 ms.
    val accentColor by animateColorAsState(Color(accent), tween(420), label = "accent")
    val context = LocalContext.current
    // remember has no keys, so availability is checked once for as long as this composition lives.
    val googleAvailable = remember { Google.present(context) }

    // For example, from page 1 the target becomes 2, and without Google it becomes 3. On page 5
    // the clamp holds the target at 5, but that page is wired to onFinish instead.
    val advance = { page = skipGoogle(googleAvailable, (page + 1).coerceAtMost(PAGE_COUNT - 1), direction = 1) }

    // back rewinds one step, but never onto a page that does not exist
    BackHandler(enabled = page > 0) {
        // For example, from page 3 without Google, the target 2 is bumped to 1.
        page = skipGoogle(available = googleAvailable, target = page - 1, direction = -1)
    }

    Box(Modifier.fillMaxSize().background(VantaTokens.bg)) {
        // The orb is drawn before the pages so that it stays behind their content.
        AmbientOrb(page, accentColor)

        // Direction comes from comparing the new and old index. The incoming page enters from a
        // third of the width on the side of travel while the old one leaves the other way. The old
        // page fades out in 140 ms against a 240 ms fade-in, so it clears first.
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                val dir = if (targetState > initialState) 1 else -1
                (slideInHorizontally(vantaSpring()) { it * dir / 3 } +
                    fadeIn(tween(240))) togetherWith
                    (slideOutHorizontally(vantaSpring()) { -it * dir / 3 } +
                        fadeOut(tween(140)))
            },
            label = "page",
        ) { target ->
            when (target) {
                0 -> HelloPage(accentColor, advance)
                1 -> ConnectPage(accentColor, advance)
                GOOGLE_PAGE -> GooglePage(accentColor, advance)
                // Only the accent page gets the raw Int and a setter, which writes straight into
                // the saved accent state.
                3 -> AccentPage(accentColor, accent, { accent = it }, advance)
                4 -> AiPage(accentColor, advance)
                else -> RailPage(accentColor, onFinish)
            }
        }

        // The rail is declared after AnimatedContent, so it draws over the sliding pages at the
        // bottom edge.
        PageRail(page, accentColor, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 20.dp))
    }
}

/**
 * Steps once more in the direction of travel when the target is the Google
 * page and Google is not present on the device.
 */
private fun skipGoogle(available: Boolean, target: Int, direction: Int): Int =
    if (target == GOOGLE_PAGE && !available) target + direction else target

@Composable
private fun AmbientOrb(page: Int, color: Color) {
    // the light source moves with the story instead of sitting still behind it
    val home = listOf(
        Offset(0.80f, 0.12f),
        Offset(0.15f, 0.22f),
        Offset(0.70f, 0.18f),
        Offset(0.85f, 0.30f),
        Offset(0.20f, 0.10f),
        Offset(0.50f, 0.62f),
    )
    // Both axes animate with the same spring. On a 1080 px wide canvas, page 0 puts x at 864 px.
    val x by animateFloatAsState(home[page].x, vantaSpring(), label = "orbX")
    val y by animateFloatAsState(home[page].y, vantaSpring(), label = "orbY")

    Canvas(Modifier.fillMaxSize()) {
        val center = Offset(size.width * x, size.height * y)
        // The gradient and the circle share a radius of 0.55 × width, so the glow reaches full
        // transparency exactly at the circle's edge.
        drawCircle(
            Brush.radialGradient(
                listOf(color.copy(alpha = 0.16f), Color.Transparent),
                center = center,
                radius = size.width * 0.55f,
            ),
            radius = size.width * 0.55f,
            center = center,
        )
    }
}

@Composable
private fun PageRail(page: Int, color: Color, modifier: Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(PAGE_COUNT) { i ->
            val active = i == page
            // The active segment widens to half of railWidth and all others stay at 8 dp. A
            // skipped Google step still keeps its own segment.
            val seg by animateDpAsState(
                if (active) VantaTokens.railWidth / 2 else 8.dp,
                vantaSpring(),
                label = "seg",
            )
            val alpha by animateFloatAsState(
                if (active) 1f else if (i < page) 0.55f else 0.18f,
                vantaSpring(),
                label = "segA",
            )
            Box(
                Modifier
                    .width(seg)
                    .height(VantaTokens.railHeight)
                    .background(color.copy(alpha = alpha), RoundedCornerShape(50)),
            )
        }
    }
}

/** Shared page shell: page counter, title, line, body area, and a bottom footer zone. */
@Composable
fun PageFrame(
    index: Int,
    title: String,
    line: String,
    accent: Color,
    body: @Composable ColumnScope.() -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(start = 28.dp, top = 72.dp, end = 28.dp, bottom = 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "%02d / %02d".format(index + 1, PAGE_COUNT),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(18.dp))
        // An empty title removes both the title and its spacer, so the body moves up.
        if (title.isNotEmpty()) {
            Text(title, color = VantaTokens.text, fontSize = 48.sp, fontWeight = FontWeight.Light, lineHeight = 52.sp)
            Spacer(Modifier.height(14.dp))
        }
        Text(line, color = VantaTokens.textDim, fontSize = 17.sp, lineHeight = 24.sp)
        Spacer(Modifier.height(36.dp))

        // weight(1f) gives the body all leftover height, which pins the footer to the bottom of
        // the frame.
        Column(Modifier.weight(1f).fillMaxWidth()) { body() }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            footer()
        }
    }
}

/** A glass text button: the glass brightens while pressed and is hidden when not filled. */
@Composable
fun VantaButton(
    text: String,
    color: Color,
    filled: Boolean = true,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The source is remembered so that press tracking survives recomposition. indication is null,
    // so the scale and glass alpha are the only press feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, vantaSpring(), label = "press")
    val tint = if (filled) color else VantaTokens.edgeDim

    Box(
        modifier
            .fillMaxWidth()
            .height(58.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (enabled) 1f else 0.4f }
            .vantaGlass(VantaTokens.radiusChip, tint, baseAlpha = if (filled) if (pressed) 1f else 0.5f else 0f)
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick),
        Alignment.Center,
    ) {
        Text(
            text,
            color = if (filled) VantaTokens.text else VantaTokens.textDim,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
