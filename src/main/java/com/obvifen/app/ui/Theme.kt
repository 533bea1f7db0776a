package com.obvifen.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand palette — dark only.
val BrandBackground = Color(0xFF0A0E13)     // app background
val BrandSurface = Color(0xFF0D1219)        // slightly lifted surface
val BrandCard = Color(0xFF131A24)           // card fill / surface variant
val BrandOutline = Color(0xFF233040)        // hairline borders/dividers
val BrandMint = Color(0xFF2EE6A6)           // primary accent
/**
 * Used as onPrimary in the scheme below, so content drawn on primary fills picks it up.
 */
val BrandOnMint = Color(0xFF052B20)         // text/glyphs sitting directly on BrandMint
val BrandTeal = Color(0xFF13C4C4)           // secondary accent
val BrandAmber = Color(0xFFFFC46B)          // tertiary / attention color
val BrandRed = Color(0xFFFF6B6B)            // error color
val BrandText = Color(0xFFE6EDF3)           // primary text
val BrandTextMuted = Color(0xFF8B98A9)      // secondary text

/**
 * Every surfaceContainer tier except Lowest maps to BrandCard, so Material components that pick a
 * tier by elevation all draw the same fill. Lowest falls back to the app background.
 */
private val ObvifenColorScheme = darkColorScheme(
    primary = BrandMint,
    onPrimary = BrandOnMint,
    primaryContainer = Color(0xFF0F2E24),
    onPrimaryContainer = BrandMint,
    secondary = BrandTeal,
    onSecondary = Color(0xFF04262A),
    secondaryContainer = Color(0xFF0E262B),
    onSecondaryContainer = BrandTeal,
    tertiary = BrandAmber,
    onTertiary = Color(0xFF2B1D05),
    tertiaryContainer = Color(0xFF2A2110),
    onTertiaryContainer = BrandAmber,
    background = BrandBackground,
    onBackground = BrandText,
    surface = BrandSurface,
    onSurface = BrandText,
    surfaceVariant = BrandCard,
    onSurfaceVariant = BrandTextMuted,
    error = BrandRed,
    onError = Color(0xFF330A0A),
    errorContainer = Color(0xFF2D1418),
    onErrorContainer = BrandRed,
    outline = BrandOutline,
    outlineVariant = Color(0xFF1A2530),
    surfaceContainer = BrandCard,
    surfaceContainerHigh = BrandCard,
    surfaceContainerHighest = BrandCard,
    surfaceContainerLow = BrandCard,
    surfaceContainerLowest = BrandBackground,
)

/**
 * Only small, medium and large are overridden. extraSmall and extraLarge keep Material defaults,
 * and medium and large share 14.dp.
 */
private val ObvifenShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(14.dp),
)

// Type stays Material defaults otherwise, tightened slightly only on the
// display styles.
private val ObvifenTypography = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.copy(letterSpacing = (-0.5).sp),
        displayMedium = base.displayMedium.copy(letterSpacing = (-0.5).sp),
        displaySmall = base.displaySmall.copy(letterSpacing = (-0.5).sp),
    )
}

@Suppress("ComposableNaming")
@Composable
fun ObvifenTheme(content: @Composable () -> Unit) {
    // The same dark scheme applies whatever the system light/dark setting, since no light scheme
    // exists.
    MaterialTheme(
        colorScheme = ObvifenColorScheme,
        shapes = ObvifenShapes,
        typography = ObvifenTypography,
        content = content,
    )
}

// The system monospace face, lightly letter-spaced — for informational chrome
// such as counts and disclosures.
val MonoMetaTextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, letterSpacing = 0.5.sp)

// Bolder and wider-spaced than MonoMetaTextStyle, for the mono status eyebrow.
val EyebrowTextStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 13.sp,
    letterSpacing = 5.sp,
    fontWeight = FontWeight.Medium,
)

// The "obvifen" wordmark: "dns" in the text colour, "dome" bold with a
// mint-to-teal gradient, written as one word.
@Composable
fun BrandWordmark(fontSize: TextUnit = 24.sp, modifier: Modifier = Modifier) {
    // The style derives from displaySmall, so under ObvifenTheme the wordmark inherits the -0.5sp
    // letter spacing and only fontSize is replaced.
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = BrandText)) { append("dns") }
            // Both spans set their own colour or brush, so the wordmark ignores the surrounding
            // content colour.
            withStyle(SpanStyle(brush = Brush.linearGradient(listOf(BrandMint, BrandTeal)), fontWeight = FontWeight.Bold)) { append("dome") }
        },
        modifier = modifier,
        style = MaterialTheme.typography.displaySmall.copy(fontSize = fontSize),
    )
}
