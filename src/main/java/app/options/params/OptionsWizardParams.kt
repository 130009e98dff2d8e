/*
 * Options wizard input; the one-argument constructor leaves legSecType and symbol null.
 */
package app.options.params

data class OptionsWizardParams(
    val conidex: String,
    val legSecType: String?,
    val symbol: String?
) {
    constructor(conidex: String) : this(conidex, null, null)
}
