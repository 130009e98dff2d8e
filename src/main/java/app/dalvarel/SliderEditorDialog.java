/*
 * Dialog that hosts a scrolling row control positioned next to an owner view. applyIntent reads
 * the SliderColorState model from the launch intent's init_info extra and sizes it to as many rows
 * as the screen height allows. It then wires the control's confirm and dismiss callbacks back to
 * the dialog. Any touch that reaches the window's decor view dismisses the dialog.
 */
package app.dalvarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import atws.shared.ui.component.BaseRowHolder;
import atws.shared.ui.component.ClientHandler;
import atws.shared.ui.component.SliderColorState;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;
import resources.DimenRes;
import resources.LayoutIds;

public class SliderEditorDialog extends DalvaRelDialog {

    public interface ControlCallbacks {

        void onConfirm();

        void onDismiss();
    }

    /**
     * Margin passed to positionWindowNearView; it is read once when the class loads.
     */
    public final static int padding = ResourceStrings.dimen(DimenRes.wheel_dialog_margin);
    public static TextPaint textPaint;

    static {
        textPaint = new TextPaint();
        textPaint.setTextSize( ResourceStrings.dimen(DimenRes.wheel_text_size) );
    }

    public SliderEditorDialog( final Activity ctx, final Intent launchIntent,
            final ValueSetListener listener, final ViewGroup parent, final View ownerView ) {
        super( ctx, launchIntent, listener );

        // When the base constructor ran applyIntent, controlCallbacks was not yet initialized, so
        // the callbacks can only be attached now.
        attachCallbacks();

        final Window wnd = getWindow();

        BaseUIUtil.positionWindowNearView( wnd, ownerView, WindowManager.LayoutParams.WRAP_CONTENT, parent, padding );

        wnd.getDecorView().setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch( final View view, final MotionEvent motionEvent ) {
                // Consumes the touch so nothing else handles it.
                dismiss();
                return true;
            }
        } );
    }

    @Override
    public ViewGroup createContentView( final Context context ) {
        return (ViewGroup) LayoutInflater.from( context ).inflate( LayoutIds.wheel_dialog, null );
    }

    @Override
    public void populate( final ViewGroup contentLayout ) {
        setWheel( new BaseRowHolder( contentLayout ) );
    }

    @Override
    public void setupViews( final ViewGroup view ) { return; }

    @Override
    public void onBeforeConfirm() { return;  }

    @Override
    public void applyIntent( final Intent intent ) {
        final BaseRowHolder wheel = (BaseRowHolder) getControl();
        if( wheel == null ) return;

        // as many rows as fit into the available height
        final double maxRows = getAvailableHeight( intent ) / getContentPadding() - 1.0d;
        // The extra must hold a SliderColorState; its row count is overwritten here on each call.
        final SliderColorState launchInfo = (SliderColorState)(intent.getParcelableExtra( "atws.activity.dalvarel.init_info" ));
        // Integer division happens before the subtraction: 1920 / 109 is 17, so 16 rows.
        launchInfo.setRows( (int)maxRows );

        wheel.setModel( launchInfo );

        attachCallbacks();
    }

    public final void attachCallbacks() {
        final ClientHandler cb = getControl();
        if( cb == null ) return;
        final ControlCallbacks callback = controlCallbacks;
        // Null only while this dialog's own field initializers have not run, as during the base
        // constructor.
        if( callback != null ) {
            ( (BaseRowHolder) cb ).setCallbacks( callback );
        }
    }

    public final ControlCallbacks controlCallbacks = new ControlCallbacks() {

        public void onConfirm() {
            // Calls onConfirm directly rather than confirm, so the control's commit step is
            // skipped.
            SliderEditorDialog.this.onConfirm();
        }

        public void onDismiss() {
            SliderEditorDialog.this.dismiss();
        }
    };

    public int getContentPadding() {
        // Example: text size 20 and item height 40 give 29 + 80 = 109 pixels.
        return (int) (ResourceStrings.dimen(DimenRes.wheel_text_size) * 1.45d) + ResourceStrings.dimen(getItemHeightRes()) * 2;
    }

    public int getItemHeightRes() { return DimenRes.wheel_item_height; }

    public int getAvailableHeight( final Intent intent ) {
        final Activity ownerActiviy = getOwnerActivity();
        // The owner activity's display height is preferred; the dialog's context is used when no
        // owner is set.
        return BaseUIUtil.getDisplayMetricsFor( ownerActiviy != null? ownerActiviy : getContext() ).heightPixels;
    }
}
