/*
 * Lists how an options wizard treats an option chain, and each mode's string id equals its name.
 */
package contract

enum class OptionsWizardMode(val id: String) {

    ADD_WITH_OPTION_CHAIN("ADD_WITH_OPTION_CHAIN"),
    REPLACE_OPTION_CHAIN("REPLACE_OPTION_CHAIN"),
    DO_NOT_ADD("DO_NOT_ADD");

    companion object {
        // Unknown or null ids fall back to DO_NOT_ADD
        @JvmStatic
        fun getById(id: String?): OptionsWizardMode {
            // A case-sensitive linear search over the three values.
            return OptionsWizardMode.values().find { it.id == id } ?: DO_NOT_ADD
        }
    }
}
