package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.ErgType

/** Club details passed to the club screens. */
data class ClubContext(
    /** Whether the user is an admin of the club. */
    val isAdmin: Boolean = false,
    /** The club's time zone id, or null when unknown. */
    val timeZone: String? = null,
    /** The club's erg type, or null when unknown. */
    val ergType: ErgType? = null,
    /** The club's member count, or null when unknown. */
    val memberCount: Int? = null,
    /** Club name and colour, or null when unknown. */
    val name: String? = null,
    val colour: String? = null,
)
