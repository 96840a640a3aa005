/*
 * The design pieces that the welcome flow draws with: the dark palette and sizes, the glass
 * surface, the one spring every animation shares, and the bring-your-own-AI providers.
 */
package com.galtara.vanta.core

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object VantaTokens {
    val bg = Color(0xFF05060A)
    val surface = Color(0xFF0E1017)
    val surfaceHi = Color(0xFF1A1D27)
    val text = Color(0xFFF2F4F8)
    val textDim = Color(0xFF8A90A0)
    val edgeDim = Color(0xFF3A3F4C)
    val danger = Color(0xFFFF5A5F)

    val railWidth = 72.dp
    val railHeight = 4.dp
    val radiusChip = 18.dp
    val radiusCard = 26.dp
}

/** A rounded translucent glass fill with an edge in [tint]; both scale with [baseAlpha], so 0 hides it. */
fun Modifier.vantaGlass(radius: Dp, tint: Color, baseAlpha: Float = 0.5f): Modifier {
    val shape = RoundedCornerShape(radius)
    return background(tint.copy(alpha = 0.16f * baseAlpha), shape)
        .border(1.dp, tint.copy(alpha = 0.8f * baseAlpha), shape)
}

/** The one spring the whole system moves with, for any animated type. */
fun <T> vantaSpring(): SpringSpec<T> = spring(dampingRatio = 0.82f, stiffness = Spring.StiffnessMediumLow)

object Byo {
    enum class Provider { OPENAI, ZO }
}
