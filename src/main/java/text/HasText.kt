package text

/** True when the text holds something other than blanks. */
fun CharSequence?.hasText(): Boolean = !isNullOrBlank()
