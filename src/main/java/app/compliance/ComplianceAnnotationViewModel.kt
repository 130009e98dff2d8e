package app.compliance

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import atws.shared.structuredproperty.StructuredPropertyResponse
import atws.shared.util.FaqUtils
import control.ConnectionController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the bottom sheet state built from saved-state arguments. A missing response falls back to
 * an empty StructuredPropertyResponse; screen and structured property may stay null.
 */
class ComplianceAnnotationViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    private val mutableState = MutableStateFlow(
        ComplianceAnnotationBottomSheetDialogViewState(
            isLearnMoreClicked = false,
            response = savedStateHandle.get<StructuredPropertyResponse>("STRUCTURED_PROPERTY_RESPONSE_KEY") ?: StructuredPropertyResponse(),
            screen = savedStateHandle.get<String>("SCREEN_KEY"),
            structuredProperty = savedStateHandle.get<String>("STRUCTURED_PROPERTY_KEY")
        )
    )

    val uiState: StateFlow<ComplianceAnnotationBottomSheetDialogViewState> = mutableState

    /** Reports the Learn More action unless Learn More was already marked as clicked. */
    fun onLearnMore() {
        // Once onAccept has marked Learn More as clicked, this report is no longer sent.
        if (!mutableState.value.isLearnMoreClicked) {
            ConnectionController.getInstance().orderCache.sendLearnMoreClicked(mutableState.value.screen, mutableState.value.structuredProperty)
        }
    }

    /** Reports acceptance; when the response carries a FAQ id, reports it and opens the FAQ.
     * Afterwards Learn More is marked as clicked. */
    fun onAccept() {
        ConnectionController.getInstance().orderCache.sendAccepted(mutableState.value.screen, mutableState.value.structuredProperty)

        // Without a FAQ id, neither the viewed report is sent nor the FAQ opened.
        mutableState.value.response.faqId?.let {
            ConnectionController.getInstance().orderCache.sendLearnMoreViewed(it)
            FaqUtils.openFaq(it, mutableState.value.response.faqTitle)
        }

        // Set last, so later onLearnMore calls are suppressed only after acceptance was reported.
        mutableState.value.isLearnMoreClicked = true
    }
}
