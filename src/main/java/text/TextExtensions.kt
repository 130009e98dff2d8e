package text

/** The text has a character other than white space (StringUtils.hasText). */
fun CharSequence?.hasText(): Boolean = StringUtils.hasText(this)
