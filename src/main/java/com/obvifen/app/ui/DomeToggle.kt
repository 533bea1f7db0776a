/*
 * Draws the main VPN control as a circular Canvas dome that fills with an accent color as the
 * connection turns on. A single float, fraction, animates from 0 to 1 when the state is On or
 * Degraded. It drives the halo alpha, the two accent sweep arcs and the color blend of the horizon
 * dots. A separate looping spin value moves a short blue arc only while Connecting. When the
 * system animator duration scale is zero, the sweep snaps to its target and the spin is replaced
 * by a fixed value; taps go to onClick and are exposed as a switch.
 */
package com.obvifen.app.ui

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.obvifen.app.R
import com.obvifen.app.vpn.VpnState
import kotlin.collections.listOf
import kotlin.ranges.coerceIn

/**
 * Control principal — cúpula que se unifica sellándose en 600 ms.
 * Estados: connecting arco azul rotando; on cúpula sellada + línea de
 * horizonte con tres puntos; degraded acento ámbar.
 */
@Composable
fun DomeToggle(
    state: VpnState,
    stateLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Read once and kept by remember, so a change to the animator scale while this stays composed
    // is not seen until it is recomposed from scratch.
    val reduceMotion = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
    // Degraded counts as on, so the dome stays sealed and only the accent and dots change to
    // amber.
    val isOn = state is VpnState.On || state is VpnState.Degraded
    val isDegraded = state is VpnState.Degraded

    val blue = MaterialTheme.colorScheme.primary
    val mint = MaterialTheme.colorScheme.secondary
    val amber = MaterialTheme.colorScheme.tertiary
    val outlineClr = MaterialTheme.colorScheme.outline
    val accent = if (isDegraded) amber else blue

    // cerrojo animado: 0 = línea abierta … 1 = cúpula sellada
    val fraction by animateFloatAsState(
        targetValue = if (isOn) 1f else 0f,
        animationSpec = if (reduceMotion) snap() else tween(600, easing = FastOutSlowInEasing),
        label = "domeSweep",
    )

    val connecting = state is VpnState.Connecting
    // With reduced motion the connecting arc is still drawn but stays fixed at 180 + 0.5 × 150 =
    // 255 degrees; outside Connecting the 0.5f is unused because that arc is skipped.
    val spin = if (connecting && !reduceMotion) {
        val transition = rememberInfiniteTransition(label = "domeSpin")
        val value by transition.animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(1100, easing = LinearEasing)),
            label = "domeSpinValue",
        )
        value
    } else {
        0.5f
    }

    val toggleLabel = stringResource(R.string.home_dome_toggle)
    Canvas(
        modifier
            .size(220.dp)
            .clip(CircleShape)
            .clickable(role = Role.Switch, onClick = onClick)
            .semantics {
                // The fixed toggle label names the control, while stateLabel carries the changing
                // status for accessibility services.
                contentDescription = toggleLabel
                stateDescription = stateLabel
            },
    ) {
        // Geometry uses a 64-unit design grid scaled by u, with ox centering the 48-unit-wide
        // figure and oy placing grid y 28.5 at the vertical middle. For a 440-pixel canvas: u =
        // 6.875, ox = 55, oy ≈ 24.06.
        val u = size.minDimension / 64f
        val ox = (size.width - 48f * u) / 2f
        val oy = size.height / 2f - 28.5f * u
        fun px(x: Float) = x * u + ox
        fun py(y: Float) = y * u + oy

        // Both boxes share the center at grid (24, 34), so the 180-to-360-degree arcs drawn in
        // them are concentric upper halves.
        val outerTopLeft = Offset(px(6f), py(16f))
        val outerSize = Size(36f * u, 36f * u)
        val innerTopLeft = Offset(px(12f), py(22f))
        val innerSize = Size(24f * u, 24f * u)
        val stroke = Stroke(width = 2.6f * u, cap = StrokeCap.Round)
        val strokeThin = Stroke(width = 1.6f * u, cap = StrokeCap.Round)

        // halo de acento bajo la cúpula sellada
        if (fraction > 0f) {
            val center = Offset(px(24f), py(30f))
            val radius = 30f * u
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = 0.16f * fraction), Color.Transparent),
                    center = center,
                    radius = radius,
                ),
                radius = radius,
                center = center,
            )
        }

        // cúpula exterior
        drawArc(outlineClr, 180f, 180f, false, outerTopLeft, outerSize, style = stroke)
        // cúpula interior secundaria
        drawArc(
            outlineClr.copy(alpha = 0.5f), 180f, 180f, false,
            innerTopLeft, innerSize, style = strokeThin,
        )

        // niveles del cerrojo sobre las cúpulas
        val outerF = (fraction / 0.6f).coerceIn(0f, 1f)
        // The outer level fills over fraction 0 to 0.6 and the inner over 0.4 to 1.0, so they
        // overlap and finish in sequence. At fraction 0.5, outerF ≈ 0.83 and innerF ≈ 0.17.
        val innerF = ((fraction - 0.4f) / 0.6f).coerceIn(0f, 1f)
        if (outerF > 0f) {
            // The sweep grows both ways from 270 degrees (the top). At f = 1 it starts at 180 and
            // spans 180 degrees, covering exactly the outline arc beneath it.
            drawArc(
                accent, 270f - 90f * outerF, 180f * outerF, false,
                outerTopLeft, outerSize, style = stroke,
            )
        }
        if (innerF > 0f) {
            drawArc(
                accent.copy(alpha = 0.5f), 270f - 90f * innerF, 180f * innerF, false,
                innerTopLeft, innerSize, style = strokeThin,
            )
        }

        // arco de conexión rotando
        if (connecting) {
            // As spin runs from 0 to 1, the start moves from 180 to 330 degrees, so the 30-degree
            // arc crosses the dome left to right every 1100 ms, then jumps back.
            drawArc(
                blue, 180f + spin * 150f, 30f, false,
                outerTopLeft, outerSize, style = stroke,
            )
        }

        // línea de horizonte
        drawLine(
            outlineClr,
            Offset(px(14f), py(40f)), Offset(px(34f), py(40f)),
            strokeWidth = 1.4f * u,
        )
        // Dot x positions match the horizon line's two ends and its midpoint.
        val dotCenters = listOf(14f, 24f, 34f)
        val dotColors = if (isDegraded) {
            listOf(amber, amber, amber)
        } else {
            listOf(blue, mint, blue)
        }
        // Blending by fraction fades each dot from the outline color at off to its state color
        // when sealed.
        dotCenters.forEachIndexed { index, dx ->
            drawCircle(
                color = lerp(outlineClr, dotColors[index], fraction),
                radius = 2.4f * u,
                center = Offset(px(dx), py(40f)),
            )
        }
    }
}
