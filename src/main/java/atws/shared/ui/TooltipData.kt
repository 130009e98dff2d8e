/*
 * Describes one tour step: anchor view id, texts, gravity, cutout flag, step callbacks, log name
 * and final flag.
 */
package atws.shared.ui

open class TooltipData(
    val anchorId: Int,
    val title: String?,
    val message: String?,
    val description: String?,
    val gravity: Int,
    val alignEnd: Boolean,
    val onNext: (() -> Unit)?,
    val onDismiss: (() -> Unit)?,
    val debugName: String, // to identify in logs
    val isFinal: Boolean = false
)
