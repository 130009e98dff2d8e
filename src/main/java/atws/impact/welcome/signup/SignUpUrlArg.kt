package atws.impact.welcome.signup

/**
 * The query argument that opens the impact web app on its sign-up page (SignUpActivity.createIntent).
 */
object SignUpUrlArg {
    override fun toString(): String = "action=signup"
}
