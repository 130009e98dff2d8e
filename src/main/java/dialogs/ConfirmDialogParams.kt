package dialogs

import app.resources2.ResourceStrings
import atws.app.R
import java.io.Serializable

/**
 * What a confirmation dialog (utils.dialog.TwsDialogFragment) shows: its id, whether it can be
 * cancelled, the texts and the colour attribute of the positive button (0 keeps the theme's).
 */
data class ConfirmDialogParams(
    val messageId: String,
    val cancelable: Boolean,
    val title: String? = null,
    val message: String? = null,
    val positiveButtonLabel: String? = null,
    val negativeButtonLabel: String? = null,
    val positiveButtonColorAttr: Int = 0
) : Serializable {

    /** A dialog the app shows in more than one place; its texts are read when it is built. */
    class Preset(private val messageId: String, private val titleId: Int, private val messageResId: Int) {
        fun toParams(): ConfirmDialogParams = ConfirmDialogParams(
            messageId,
            true,
            title = ResourceStrings.getString(titleId),
            message = ResourceStrings.getString(messageResId)
        )

        fun create(): ConfirmDialogParams = toParams()
    }

    companion object {
        @JvmField
        val QUANTITY_IN_CURRENCY = Preset("216", R.string.ARE_YOU_SURE, R.string.YOUR_ORDER_QUANTITY_CURRENTLY_CURRENCY_MUST_BE_SHARES)

        @JvmField
        val OCA_CANCEL_WARNING = Preset("213", R.string.CANCEL_ORDER, R.string.OCA_CANCEL_WARNING)

        @JvmStatic
        fun ocaCancelWarning(): ConfirmDialogParams = OCA_CANCEL_WARNING.create()
    }
}
