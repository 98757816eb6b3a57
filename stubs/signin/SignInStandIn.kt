// Stand-in for the account provider's sign-in ("Create account" / "Sign in"): it signs in as the
// one member the backend stand-in knows, and answers that member's token.
package app.zenmerex.android.stubs.signin

import app.zenmerex.android.sync.SyncClient

object SignInStandIn {
    fun createAccount(): String = SyncClient.SIGNED_IN_TOKEN
}
