/*
 * Builds a bottom sheet dialog fragment from a Bundle of sort parameters.
 */
package app.navigation;

import android.os.Bundle;

import atws.shared.ui.TwsBottomSheetDialogFragment;

/**
 * Creates bottom sheet dialogs.
 */
public interface BottomSheetProvider {
    TwsBottomSheetDialogFragment createBottomSheet(Bundle sortParams);
}
