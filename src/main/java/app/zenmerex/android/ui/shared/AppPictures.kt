package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.domain.BrandColour
import com.composables.icons.lucide.Image
import com.composables.icons.lucide.Lucide
import java.util.UUID

/** Up to two initials of a name: "Gula Laget" → "GL". */
internal fun initials(name: String): String =
    name.split(' ', '-').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }

/**
 * A club's picture: a rounded tile in the club colour (or a tone picked from the club id) with the
 * club's initials. A club with an uploaded image shows an image placeholder, redrawn per version.
 */
@Composable
fun ClubPicture(
    clubId: UUID,
    clubName: String,
    colour: String?,
    hasImage: Boolean,
    size: Dp = AppTheme.ControlHeight.sm,
    imageVersion: String? = null,
) {
    val ramp = listOf(AppTheme.Palette.accent, AppTheme.Palette.go, AppTheme.Palette.bandOrange, AppTheme.Palette.bandRed)
    val fill = BrandColour.color(colour) ?: ramp[Math.floorMod(clubId.hashCode(), ramp.size)]
    val glyph = with(LocalDensity.current) { TextStyle(fontSize = (size * 0.4f).toSp(), fontWeight = FontWeight.Bold) }
    key(clubId, imageVersion) {
        Box(
            Modifier.size(size).clip(RoundedCornerShape(size * 0.22f)).background(fill)
                .semantics { contentDescription = clubName },
            contentAlignment = Alignment.Center,
        ) {
            if (hasImage) AppIcon(Lucide.Image, null, tint = Color.White, style = glyph)
            else AppText(initials(clubName), style = glyph, color = Color.White, maxLines = 1)
        }
    }
}

/** A round avatar with a person's initials in [color]. */
@Composable
fun InitialsAvatar(name: String, color: Color) {
    Box(
        Modifier.size(AppTheme.ControlHeight.md).clip(CircleShape).background(color.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        AppText(initials(name), style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold), color = color)
    }
}

/** An icon on a round wash of its [tint]; a [decorative] disc is hidden from screen readers. */
@Composable
fun IconDisc(icon: ImageVector, tint: Color, size: Dp, textStyle: TextStyle, decorative: Boolean = false) {
    Box(
        Modifier.size(size).clip(CircleShape).background(tint.copy(alpha = 0.12f))
            .then(if (decorative) Modifier.clearAndSetSemantics {} else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(icon, if (decorative) null else icon.name, tint = tint, style = textStyle)
    }
}
