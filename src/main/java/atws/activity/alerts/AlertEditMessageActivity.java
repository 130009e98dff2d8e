/*
 * Shows a transparent screen for editing an alert's message, with the editing logic held in an
 * AlertEditor that is built and populated on create. Dialogs and key presses are offered to the
 * editor first and fall back to the base activity when it returns null or false. The toolbar's
 * back button reaches the same editor as a back key press.
 */
package atws.activity.alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;

import app.alerts2.AlertEditor;
import alertedit.MessageEditorHost;

public class AlertEditMessageActivity extends BaseActivity implements MessageEditorHost {
    
    private AlertEditor m_logic;

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.alert_text_message_editor_all);
        m_logic = new AlertEditor(this);
        m_logic.populateFields();
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLogic(AlertEditMessageActivity.this).onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
    }

    @Override
    public boolean isTransparent() {
        return true;
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = m_logic.onCreateDialog(id);
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    public void showTheDialog(int dialogId) {
        // Lets the editor open dialogs by id; their creation comes back through onCreateDialog.
        showDialog(dialogId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean retValue = m_logic.onKeyDown(keyCode, event);
       return retValue == false ? super.onKeyDown(keyCode, event) : retValue;  
    }

    public static AlertEditor getLogic(AlertEditMessageActivity alertEditMessageActivity) {
        return alertEditMessageActivity.m_logic;
    }
}
