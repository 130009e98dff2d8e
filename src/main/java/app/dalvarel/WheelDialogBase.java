/*
 * Abstract layer over SliderEditorDialog that adds no behaviour of its own; it only carries the
 * OnValueSetListener callback type that PriceEditorBase uses.
 */
package app.dalvarel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

public abstract class WheelDialogBase extends SliderEditorDialog {

    /**
     * Has the same callback shape as DalvaRelDialog.ValueSetListener. openEditor bridges one
     * into the other.
     */
    public interface OnValueSetListener {
        void onValueSet( final DialogInterface dialog, final Double newValue );
    }

    public WheelDialogBase( final Activity ctx, final Intent launchIntent,
            final DalvaRelDialog.ValueSetListener listener, final ViewGroup control, final View ownerView ) {
        super( ctx, launchIntent, listener, control, ownerView );
    }
}
