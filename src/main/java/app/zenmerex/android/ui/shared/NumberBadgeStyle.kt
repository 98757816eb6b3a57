/*
 * Selects between the solid disc and the outline ring look of NumberBadge.
 */
package app.zenmerex.android.ui.shared

enum class NumberBadgeStyle {
    Filled,
    Outline,
}
