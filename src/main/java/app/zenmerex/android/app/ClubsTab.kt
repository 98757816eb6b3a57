package app.zenmerex.android.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.stubs.signin.SignInStandIn
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant

/** The Clubs tab: sign in, then my clubs and the clubs I asked to join. */
@Composable
internal fun ClubsTab(app: AppObjects) {
    val settings by app.settings.current
    val clubs by app.clubs.clubs
    val pending by app.clubs.pending
    Column(Modifier.fillMaxSize().padding(AppTheme.Spacing.md), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppText("Clubs", style = AppTheme.Typography.title2, color = AppTheme.Palette.textPrimary)
        if (settings.memberToken == null) {
            AppButton("Sign in", onClick = { app.signIn(SignInStandIn.createAccount()) }, variant = ButtonVariant.Primary, fullWidth = true)
            return@Column
        }
        clubs?.forEach { AppText("${it.name} · ${it.memberCount} members", color = AppTheme.Palette.textPrimary) }
        // An ask waits on the club's admins: there is nothing to open yet.
        pending.forEach { AppButton("Asked: ${it.clubName}", onClick = { ClubsTabNoOp() }, variant = ButtonVariant.Ghost) }
    }
}
