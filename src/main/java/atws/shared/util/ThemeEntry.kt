package atws.shared.util

/** A theme overlay that the app applies over its base theme: its one-letter code and its style. */
data class ThemeEntry(val code: Char, val styleRes: Int)
