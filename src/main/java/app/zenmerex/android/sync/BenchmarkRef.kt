package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** A benchmark reference: a test paired with an erg. */
@Serializable
data class BenchmarkRef(val test: String, val erg: String)
