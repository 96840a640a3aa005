/*
 * Draws a looping, animated demo of four rail gestures on a Canvas, with a caption list below it
 * that highlights the current gesture. RailTutorial owns the shared state: a step index and a 0..1
 * progress value, both advanced by one coroutine loop. Each frame passes them to drawDemo, which
 * picks a scene for the step and works out the finger position and the rail's length and alpha. It
 * then draws the frame, the cards through drawCard, the finger through drawFinger, and the rail
 * last, on top. The caption rows read the same step, and each row springs its alpha between 0.35
 * and 1.
 */
package com.galtara.vanta.welcome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaSpring
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin

/**
 * The index of each entry is the step value that drawDemo switches on: 0 is swipe up, 1 is hold, 2
 * is the edge swipe, and every higher index falls into the power scene.
 */
private val Gestures = listOf(
    "Swipe up" to "Home",
    "Swipe up and hold" to "Recents",
    "Swipe in from either side" to "Back",
    "Long-press power" to "Vanta Voice",
)

/**
 * Animated tutorial for the rail gestures: a miniature screen with the rail
 * and a finger that performs each gesture in a loop (swipe up, swipe up and
 * hold, edge swipe, power press) while the rail reacts, with the matching
 * caption highlighted below.
 */
@Composable
fun RailTutorial(accent: Color, modifier: Modifier = Modifier) {
    // step only changes while p is snapped back to 0, so a new scene always starts from its first
    // pose.
    var step by remember { mutableIntStateOf(0) }
    val p = remember { Animatable(0f) }

    // Keyed on Unit, so the loop starts once when the composable enters and is cancelled when it
    // leaves. Each gesture gets 2400 ms of linear progress and then a 300 ms pause at p = 1.
    // snapTo must come first, or the next gesture would animate down from 1.
    LaunchedEffect(Unit) {
        while (true) {
            for (i in Gestures.indices) {
                step = i
                p.snapTo(0f)
                p.animateTo(1f, tween(2400, easing = LinearEasing))
                delay(300)
            }
        }
    }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Reading p.value inside the draw block makes each animation frame redraw the canvas.
        Canvas(Modifier.weight(1f).fillMaxWidth()) { drawDemo(step, p.value, accent) }
        Spacer(Modifier.height(20.dp))
        Gestures.forEachIndexed { i, (gesture, what) ->
            val a by animateFloatAsState(
                if (i == step) 1f else 0.35f,
                vantaSpring(),
                label = "caption",
            )
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).graphicsLayer { alpha = a },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(gesture, Modifier.weight(1f), color = VantaTokens.text, fontSize = 16.sp)
                Text(what, color = accent, fontSize = 16.sp)
            }
        }
    }
}

private fun clamp01(x: Float) = x.coerceIn(0f, 1f)
/**
 * Smoothstep, 3x² − 2x³, applied to clamped input. For example, ease(0.25) = 0.0625 × 2.5 = 0.156
 * and ease(0.5) = 0.5. Any input outside 0..1 holds at 0 or 1, which lets callers divide p to
 * finish a motion early.
 */
private fun ease(x: Float): Float = clamp01(x).let { it * it * (3 - 2 * it) }

private fun DrawScope.drawDemo(step: Int, p: Float, accent: Color) {
    val h = size.height
    // Width comes from height, so the frame keeps a fixed aspect and sits centred horizontally.
    val frameW = h * 0.409f
    val frameLeft = (size.width - frameW) / 2f
    val frameRight = frameLeft + frameW
    val frameCx = frameLeft + frameW / 2f
    val corner = CornerRadius(frameW * 0.12f)
    // The rail sits 14 dp above the bottom of the frame.
    val railY = h - 14.dp.toPx()
    val fingerR = 13.dp.toPx()
    // Finger fades in at swipe start and out at the end of each loop.
    val fingerA = clamp01((1f - p) / 0.12f) * clamp01(p / 0.08f)

    // Phone frame.
    drawRoundRect(
        VantaTokens.surface,
        topLeft = Offset(frameLeft, 0f),
        size = Size(frameW, h),
        cornerRadius = corner,
    )
    // A thin outline drawn over the filled frame.
    drawRoundRect(
        VantaTokens.edgeDim.copy(alpha = 0.7f),
        topLeft = Offset(frameLeft, 0f),
        size = Size(frameW, h),
        cornerRadius = corner,
        style = Stroke(1.2.dp.toPx()),
    )

    // ── Gesture animation per step ──
    // All four values are declared without a value, so every branch of the when must assign each
    // one before the finger and rail are drawn.
    val railAlpha: Float
    val railStretch: Float
    val fingerX: Float
    val fingerY: Float
    when (step) {
        0 -> { // swipe up → home
            // Dividing by 0.6 finishes the motion at p = 0.6 and holds it for the rest of the
            // step.
            val t = ease(p / 0.6f)
            val half = t * 0.5f
            // The screen card shrinks to half size while its alpha goes to 0. From p = 0.6 onward
            // drawCard returns early, so only the icons remain.
            drawCard(frameW, h, 0f, frameCx, corner, accent, 1f - half, 0f, 1f - t)
            for (i in 0 until 4) { // app icons fading in as the screen goes home
                drawCircle(
                    accent.copy(alpha = half),
                    radius = 7.dp.toPx(),
                    center = Offset(frameLeft + (i * 0.2f + 0.2f) * frameW, h - h * 0.12f),
                )
            }
            // sin(πt) peaks at t = 0.5. At that point railStretch = 2.4 and railAlpha = 1.0, and
            // both return to 1 and 0.55 once t reaches 1.
            val s = sin(PI.toFloat() * t)
            railStretch = s * (2.4f - 1f) + 1f
            railAlpha = s * 0.45f + 0.55f
            fingerX = frameCx
            fingerY = railY - h * 0.38f * t
        }
        1 -> { // swipe up and hold → recents
            // The finger finishes rising at p = 0.4, and the side cards spread between p = 0.45
            // and 0.75. For example, p = 0.6 gives r = ease(0.5) = 0.5, so the side cards sit
            // 0.33·frameW out at half alpha.
            val t = ease(p / 0.4f)
            val r = ease((p - 0.45f) / 0.3f)
            // The centre card shrinks to 0.58, the same scale as the side cards, so all three
            // match once spread.
            drawCard(frameW, h, 0f, frameCx, corner, accent, 1f - 0.42f * t, 0f, 1f)
            drawCard(frameW, h, 0f, frameCx, corner, accent, 0.58f, -frameW * 0.66f * r, r)
            drawCard(frameW, h, 0f, frameCx, corner, accent, 0.58f, frameW * 0.66f * r, r)
            fingerX = frameCx
            fingerY = railY - h * 0.24f * t
            // The rail stretches with t and then collapses as r rises. At p = 0.4, r = 0 and
            // railStretch = 2.4; from p = 0.75 onward it is 1.
            railStretch = (2.4f - 1f) * t * (1f - r) + 1f
            railAlpha = 0.45f * t + 0.55f
        }
        2 -> { // edge swipe → back
            // The first half of the step swipes from the left edge and the second half from the
            // right. Each swipe completes after 30% of its half: p = 0.15 gives ease(0.5) = 0.5,
            // and p = 0.3 gives 1.
            val left = p < 0.5f
            val t = ease(if (left) p * 2f / 0.6f else (p - 0.5f) * 2f / 0.6f)
            // dir points inward from the chosen edge, +1 on the left and −1 on the right.
            val dir = if (left) 1f else -1f
            val edgeX = if (left) frameLeft else frameRight
            val midY = h * 0.5f
            drawCard(frameW, h, 0f, frameCx, corner, accent, 1f, 0f, 1f)
            // Glowing stroke along the swiped edge.
            val glow = sin(PI.toFloat() * t)
            // glowHalf is the half-length of the glow line. The gradient spans the same extent, so
            // the line is brightest at the middle and fades to nothing at both ends.
            val glowHalf = 0.14f * h
            drawLine(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        accent.copy(alpha = glow),
                        Color.Transparent,
                    ),
                    startY = midY - glowHalf,
                    endY = midY + glowHalf,
                ),
                start = Offset(edgeX, midY - glowHalf),
                end = Offset(edgeX, midY + glowHalf),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // Back arrow appearing once the swipe is under way.
            if (t > 0.4f) {
                // The arrow fades in while t goes from 0.4 to 0.8.
                val ar = ease((t - 0.4f) / 0.4f)
                // The tip sits 12% of the frame width inside the edge. Both arms extend further
                // inward, so the chevron points back toward the swiped edge.
                val tipX = edgeX + dir * frameW * 0.12f
                // Using fingerA makes the arrow fade out with the finger over the last 12% of p.
                drawLine(
                    accent.copy(alpha = ar * fingerA),
                    Offset(tipX, midY),
                    Offset(tipX + dir * 9.dp.toPx(), midY - 9.dp.toPx()),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                drawLine(
                    accent.copy(alpha = ar * fingerA),
                    Offset(tipX, midY),
                    Offset(tipX + dir * 9.dp.toPx(), midY + 9.dp.toPx()),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
            railAlpha = glow * 0.4f + 0.55f
            railStretch = 1f
            // The finger travels inward by up to 24% of the frame width, level with the glow's
            // centre.
            fingerX = edgeX + dir * frameW * 0.24f * t
            fingerY = midY
        }
        else -> { // power → assistant
            // The press happens over the first 25% of p, and the assistant rises from p = 0.3 to p
            // = 0.8.
            val t = ease(p / 0.25f)
            val r = ease((p - 0.3f) / 0.5f)
            // Miniature power button on the right edge.
            val btnY = h * 0.26f
            val btnH = h * 0.08f
            // t is 0 only at p = 0. After that the button's alpha climbs from 0.3 toward 1, scaled
            // by fingerA, so it falls back as the finger fades.
            drawRoundRect(
                if (t > 0f) accent.copy(alpha = 0.3f + t * 0.7f * fingerA) else VantaTokens.edgeDim,
                topLeft = Offset(frameRight, btnY),
                size = Size(3.dp.toPx(), btnH),
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
            // Screen dims as the assistant takes over.
            drawCard(frameW, h, 0f, frameCx, corner, accent, 1f, 0f, 1f - r * 0.6f)
            // Assistant orb rising from the rail with a glow.
            val orbY = railY - h * 0.32f * r
            // The radius is computed in dp before conversion: 6 dp at r = 0, growing to 30 dp at r
            // = 1.
            val orbR = (24f * r + 6f).dp.toPx()
            // Skips both circles until p passes 0.3.
            if (r > 0f) {
                // The glow circle is 2.4 times orbR, matching the gradient radius, so it fades
                // fully to transparent at its rim.
                drawCircle(
                    Brush.radialGradient(
                        listOf(accent.copy(alpha = r * 0.5f), Color.Transparent),
                        center = Offset(frameCx, orbY),
                        radius = orbR * 2.4f,
                    ),
                    radius = orbR * 2.4f,
                    center = Offset(frameCx, orbY),
                )
                drawCircle(
                    accent.copy(alpha = r * 0.9f),
                    radius = orbR * 0.45f,
                    center = Offset(frameCx, orbY),
                )
            }
            // The rail dims from 0.75 to 0.2 alpha as the orb rises.
            railAlpha = 0.2f + (1f - r) * 0.55f
            railStretch = 1f
            // Places the finger just outside the right edge, centred on the button.
            fingerX = frameRight + fingerR + 4.dp.toPx()
            fingerY = btnY + btnH / 2f
        }
    }

    // ── Finger ──
    drawFinger(fingerA, fingerR, accent, fingerX, fingerY)

    // ── The rail, reacting ──
    val railLen = frameW * 0.30f * railStretch.coerceAtMost(2.4f)
    // The base length is 30% of the frame width, and the cap holds it at 72% at most. Drawn last,
    // so it sits above the cards and the finger.
    drawLine(
        accent.copy(alpha = railAlpha.coerceIn(0f, 1f)),
        start = Offset(frameCx - railLen / 2, railY),
        end = Offset(frameCx + railLen / 2, railY),
        strokeWidth = VantaTokens.railHeight.toPx(),
        cap = StrokeCap.Round,
    )
}

/**
 * Draws a rounded card with a translucent accent outline. It is inset 12 dp from the frame at
 * scale 1, scaled about the frame centre, and shifted sideways by offX.
 */
private fun DrawScope.drawCard(
    frameW: Float,
    h: Float,
    top: Float,
    frameCx: Float,
    corner: CornerRadius,
    accent: Color,
    scale: Float,
    offX: Float,
    alpha: Float,
) {
    // Invisible cards are skipped entirely, which is how the home scene removes its screen.
    if (alpha <= 0f) return
    val cw = (frameW - 12.dp.toPx()) * scale
    val ch = (h - 12.dp.toPx()) * scale
    // Smaller cards are lifted by (1 − scale)·0.12·h; at scale 0.58 that is about 0.05·h.
    val left = frameCx + offX - cw / 2f
    // Smaller cards sit a little higher inside the frame.
    val cardTop = top + h / 2f - (1f - scale) * h * 0.12f - ch / 2f
    drawRoundRect(
        VantaTokens.surfaceHi.copy(alpha = alpha),
        topLeft = Offset(left, cardTop),
        size = Size(cw, ch),
        cornerRadius = CornerRadius(corner.x * scale),
    )
    // The outline uses 35% of the card's alpha, so it fades together with the fill.
    drawRoundRect(
        accent.copy(alpha = alpha * 0.35f),
        topLeft = Offset(left, cardTop),
        size = Size(cw, ch),
        cornerRadius = CornerRadius(corner.x * scale),
        style = Stroke(1.dp.toPx()),
    )
}

/**
 * A faint filled disc with an accent ring, both scaled by a. At a = 0 the finger is drawn fully
 * transparent.
 */
private fun DrawScope.drawFinger(a: Float, r: Float, accent: Color, x: Float, y: Float) {
    drawCircle(VantaTokens.text.copy(alpha = a * 0.18f), radius = r, center = Offset(x, y))
    drawCircle(accent.copy(alpha = a * 0.8f), radius = r, center = Offset(x, y), style = Stroke(1.5.dp.toPx()))
}
