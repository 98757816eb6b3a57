package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.InitialsAvatar
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import java.util.UUID

@Composable
fun ClubRequestsView(
    clubId: UUID,
    clubName: String,
    requests: List<JoinRequest>,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    val runner = rememberAdminRunner()
    // Decided requests are hidden locally.
    var decided by remember { mutableStateOf<Set<UUID>>(emptySet()) }
    // Filtering here keeps decided ids out of both the rows and the Waiting count, even while
    // requests still contains them.
    val visible = requests.filter { it.id !in decided }

    LazyColumn(modifier = appBandedList(modifier)) {
        bandedPlainRow("head") {
            AppText(text = "Juntar-se ao clube", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        }
        // Also shown when every request has been decided here, not only when requests is empty.
        if (visible.isEmpty()) {
            bandedPlainRow("empty", zebra = false) {
                AppText(text = "Sem pedidos pendentes.", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        } else {
            menuHeader("Waiting", visible.size.toString(), key = "band-waiting")
            // Row keys use the request id, so rows keep their identity as decided ones drop out.
            // Only the top row is marked first.
            visible.forEachIndexed { index, r ->
                bandedRow("request-${r.id}", first = index == 0) {
                    AdaptiveStack(spacing = AppTheme.Spacing.sm, modifier = clubMenuRow(Modifier)) {
                        InitialsAvatar(name = r.name, color = AppTheme.Palette.textSecondary)
                        Column(
                            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                            modifier = Modifier.flexible(),
                        ) {
                            AppText(text = r.name, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                            val why = r.message
                            // A null or empty message adds no second line under the name.
                            if (why != null && why.isNotEmpty()) {
                                AppText(text = why, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                        ) {
                            // Both buttons on every row are disabled whenever runner.busy is true,
                            // not just the buttons of the row being decided.
                            AppButton(
                                title = "Decline",
                                onClick = {
                                    runner.run(client, "recusar·${r.id}", onChanged) { c ->
                                        c.rejectJoinRequest(clubId, r.id)
                                        // Added only after rejectJoinRequest returns, so a call
                                        // that throws leaves the request visible for another try.
                                        decided = decided + r.id
                                    }
                                },
                                variant = ButtonVariant.Secondary,
                                size = ButtonSize.Small,
                                enabled = !runner.busy,
                            )
                            AppButton(
                                title = "Approve",
                                onClick = {
                                    runner.run(client, "aprovar·${r.id}", onChanged) { c ->
                                        c.approveJoinRequest(clubId, r.id)
                                        // As with Decline, the id is hidden only once
                                        // approveJoinRequest has returned.
                                        decided = decided + r.id
                                    }
                                },
                                variant = ButtonVariant.Primary,
                                size = ButtonSize.Small,
                                enabled = !runner.busy,
                            )
                        }
                    }
                }
            }
        }
    }
    AdminRunnerChrome(runner, clubName)
}
