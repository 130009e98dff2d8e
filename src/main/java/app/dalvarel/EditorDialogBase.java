/*
 * Themed, centered dialog skeleton whose constructor drives subclass hooks in a fixed order:
 * createContentView, then populate into the wheel_content group, then setupViews. These hooks run
 * before any subclass constructor body or field initializer, so they see subclass fields still at
 * their defaults. Confirming, whether from the close listener or directly, commits the control's
 * input and then calls onConfirm.
 */
package app.dalvarel;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import atws.shared.app.ActivityAwareDialog;
import atws.shared.ui.component.ClientHandler;
import atws.shared.util.ThemeUtil;

import resources.ThemeIds;
import resources.ViewIds;

public abstract class EditorDialogBase extends ActivityAwareDialog {

    public final View.OnClickListener m_closeListener = new View.OnClickListener() {

        @Override public void onClick( final View view ) { handleCloseClick( EditorDialogBase.this ); }
    };
    public final Intent m_launchIntent;

    public EditorDialogBase( final Context context, final Intent launchIntent ) {
        // The dialog theme follows the app's dark or light setting.
        super( context, ThemeUtil.isDarkTheme( context ) ? ThemeIds.dialog_dark : ThemeIds.dialog_light );

        setCanceledOnTouchOutside( true );

        m_launchIntent = launchIntent;

        final ViewGroup view = createContentView( getContext() );
        setView( view );
        initContentView();
        // initContentView must follow setView, because it looks up wheel_content through
        // getContentView.
        setupViews( view );

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public abstract ViewGroup createContentView( Context context );

    public void initContentView() {
        final ViewGroup contentLayout = (ViewGroup) getContentView().findViewById( ViewIds.wheel_content );
        populate( contentLayout );
    }

    public abstract void populate( ViewGroup contentLayout );

    public abstract void setupViews( ViewGroup owner );

    /**
     * A close click confirms rather than cancels, so the current control value is delivered.
     */
    public static void handleCloseClick( final EditorDialogBase dlg ) { dlg.confirm(); }

    public abstract ClientHandler getControl();

    /**
     * Commits the control's pending input before onConfirm, so listeners read the committed value.
     * getControl may return null when no control was created; then nothing is committed.
     */
    public final void confirm() {
        final ClientHandler control = getControl();
        if( control != null )
            control.commit();
        onConfirm();
    }

    public abstract void onConfirm();

    public Intent getLaunchIntent() { return m_launchIntent; }

    @Override
    public void show() {
        super.show();

        // Once the dialog is showing, the content view is switched to wrap its content in height.
        if( isShowing() )
            getContentView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
