package app.zenmerex.android.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The kind of Concept2 ergometer a workout is rowed (or skied) on. */
@Serializable
enum class ErgType(val label: String) {
    @SerialName("rower") Rower("Rower"),
    @SerialName("dynamic") Dynamic("Dynamic rower"),
    @SerialName("skierg") Skierg("SkiErg"),
}

/** How rests run: timed rests count down on their own. */
@Serializable
enum class RestMode {
    @SerialName("timed") Timed,
}
