/*
 * Serializable payload holding one email string, written under the key confirm_email.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class DeleteAccountBody(@SerialName("confirm_email") val confirmEmail: String)
