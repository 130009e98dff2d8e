/*
 * Holds what the compliance annotation bottom sheet shows, and only isLearnMoreClicked can change
 * after construction.
 */
package app.compliance

import atws.shared.structuredproperty.StructuredPropertyResponse

data class ComplianceAnnotationBottomSheetDialogViewState(
    var isLearnMoreClicked: Boolean,
    val response: StructuredPropertyResponse,
    val screen: String?,
    val structuredProperty: String?,
)
