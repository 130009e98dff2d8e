/*
 * Wheel dialog whose control is a CashQuantityView, bound to the options listener, title and flags
 * passed in. reload rebuilds that control in place with a new value and launch intent. The
 * selected state can change across reloads, while enabled and readOnly are fixed at construction.
 * The available height loses an extra padding band when the launch intent sets the shares-switch
 * extra, so fewer wheel rows are laid out.
 */
package app.dalvarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.component.BaseRowHolder;
import atws.shared.ui.component.CashQuantityView;

import resources.LayoutIds;
import resources.ViewIds;

public class ComboEditorDialog extends WheelDialogBase {

    /**
     * Left non-final because reload replaces it before rebinding the control.
     */
    public boolean selected;
    public final boolean enabled;
    public final boolean readOnly;
    public final String title;
    public final CashQuantityView.CashQuantityListener options;

    public ComboEditorDialog( final Activity ctx, final Intent launchInfo, final ValueSetListener listener,
            final ViewGroup container, final View ownerView, final CashQuantityView.CashQuantityListener options_,
            final String title_, final boolean selected_, final boolean enabled_, final boolean readOnly_ ) {
        super( ctx, launchInfo, listener, container, ownerView );

        options = options_;
        title = title_;
        readOnly = readOnly_;
        enabled = enabled_;
        selected = selected_;

        // The base constructors created the control while options and title were still null and
        // the flags false, so binding has to happen again once the fields are set.
        refreshControl();

        final CashQuantityView control = (CashQuantityView) getControl();
        // Only a selected editor pushes enabled and readOnly into the control at construction.
        if( selected )
            control.updateState( enabled, readOnly );
    }

    public void reload( final Intent launchInfo_, final String cash_,
            final boolean selected_, final boolean enabled_ ) {

        selected = selected_;

        // Replaces the control with a fresh CashQuantityView, so the value, model, callbacks and
        // binding below must all be applied again, in this order.
        populate( (ViewGroup) getContentView().findViewById( ViewIds.wheel_content ) );

        applyValue( cash_, enabled_ );
        applyIntent( launchInfo_ );

        ( (BaseRowHolder) getControl() ).setCallbacks( controlCallbacks );
        refreshControl();
    }

    public void setControlEnabled( final boolean enabled ) { getControl().setEnabled( enabled ); }

    public void applyValue( final String cash_, final boolean enabled_ ) {
        ((CashQuantityView)getControl()).setQuantity( cash_, enabled_ );
    }

    @Override
    public ViewGroup createContentView( final Context context ) {
        return (ViewGroup)LayoutInflater.from( context ).inflate( LayoutIds.cash_quantity_wheel_dialog, null );
    }

    @Override
    public void populate( final ViewGroup contentLayout ) {
        setWheel( new CashQuantityView( contentLayout ) );
    }

    @Override
    public int getAvailableHeight( final Intent intent ) {
        final int height = super.getAvailableHeight( intent );
        final int padding = getContentPadding();
        // Example: height 1920 and padding 109 give 1811, or 1702 with the shares switch;
        // applyIntent then lays out 1811 / 109 - 1 = 15 rows, or 1702 / 109 - 1 = 14.
        int adjusted = height - padding;
        if (intent != null && intent.getBooleanExtra( "atws.activity.dalvarel.qty.cash.shares.switch", false )) {
            adjusted -= padding;
        }
        return adjusted;
    }

    public final void refreshControl() {
        ( (CashQuantityView) getControl() ).bind( options, title, readOnly, selected );
    }
}
