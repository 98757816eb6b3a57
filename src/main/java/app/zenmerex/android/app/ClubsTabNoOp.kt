package app.zenmerex.android.app

/**
 * Does nothing; the Nothing? return type means null is the only possible result.
 */
object ClubsTabNoOp : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
