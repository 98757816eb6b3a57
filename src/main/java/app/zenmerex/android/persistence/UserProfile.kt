package app.zenmerex.android.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The member's display choices. */
@Serializable
data class UserProfile(
    val appearance: Appearance = Appearance.System,
    @SerialName("rowing_appearance") val rowingAppearance: RowingAppearance = RowingAppearance.Match,
) {
    /** Light or dark for the app, or as the system has it. */
    @Serializable
    enum class Appearance { System, Light, Dark }

    /** The session screen's look while rowing: as the app, or always dark. */
    @Serializable
    enum class RowingAppearance { Match, Dark }
}
