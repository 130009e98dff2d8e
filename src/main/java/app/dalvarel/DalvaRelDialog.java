/*
 * Base for dialogs that report a single Double through a ValueSetListener. The subclass supplies
 * the control with setWheel and reads launch data in applyIntent. onConfirm hands the control's
 * value to the listener after the onBeforeConfirm hook.
 */
package app.dalvarel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import atws.shared.ui.component.ClientHandler;
import atws.shared.ui.component.MarketDataSubscriber;

public abstract class DalvaRelDialog extends EditorDialogBase {

    public static interface ValueSetListener {
        void onValueSet( final DialogInterface dlg, final Double value );
    }

    public final Handler           handler = new Handler();
    public final Runnable pendingCallback = new Runnable() { public void run() { if( wheelControl != null ) wheelControl.refresh(); } };

    public final ValueSetListener  listener;
    public MarketDataSubscriber wheelControl;

    public DalvaRelDialog( final Context context, final Intent launchIntent, final ValueSetListener listener ) {
        super( context, launchIntent );
        this.listener = listener;
        // Runs after the base constructor has built the views, but before any subclass field
        // initializers, so subclass fields are still at their defaults here.
        applyIntent( launchIntent );
    }

    public abstract void applyIntent( final Intent intent );

    @Override
    public ClientHandler getControl() { return wheelControl; }

    public void setWheel( final MarketDataSubscriber wheel ) { this.wheelControl = wheel; }

    @Override
    public void onConfirm() {
        onBeforeConfirm();
        // Without a control the listener is never called, so confirming an empty dialog does
        // nothing beyond the hook.
        if( wheelControl != null )
            listener.onValueSet( this, (Double)getControl().getValue() );
    }

    public abstract void onBeforeConfirm();

    @Override
    public void show() {
        super.show();
        // Refreshes the control 200 ms after showing; the runnable does nothing when no control
        // was set.
        handler.postDelayed( pendingCallback, 200 );
    }
}
