package app.zenmerex.android.app

/**
 * The member's own name for club boards: none, so boards show “You”.
 */
object NoMemberName : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
