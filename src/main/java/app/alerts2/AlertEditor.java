/*
 * Edits an alert's text and email on a screen started with both as intent extras. populateFields
 * binds the edit fields and fills them, so it must run before hasChanges, save or onKeyDown, which
 * read them. Saving returns RESULT_OK with the edited values; Back with changes offers the
 * save/discard dialog, otherwise it cancels with RESULT_CANCELED.
 */
package app.alerts2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

public class AlertEditor {

	public EditText textEdit;
	public EditText emailEdit;

	/**
	 * Wrapped as Runnables so the discard dialog's buttons can call save and cancel.
	 */
	public Runnable saveAction = new Runnable() {
		public void run() {
			save();
		}
	};

	public Runnable cancelAction = new Runnable() {
		public void run() {
			cancel();
		}
	};

	public final ActivityHost host;

	public AlertEditor(ActivityHost actvityHost) {
		this.host = actvityHost;
	}

	public final Dialog createDiscardDialog() {
		return BaseUIUtil.createDialogFull(getActivity(), ResourceStrings.getString(StringIds.unsaved_changes_title), StringIds.unsaved_changes_message,
				StringIds.save, StringIds.discard, saveAction, cancelAction, null);
	}

	public void cancel() {
		host.setResult(Activity.RESULT_CANCELED);
		finishActivity();
	}

	public View findViewById(int id) {
		return host.findViewById(id);
	}

	public void finishActivity() {
		getActivity().finish();
	}

	public final Activity getActivity() {
		return host.getActivity();
	}

	public Intent getIntent() {
		return host.getIntent();
	}

	public void populateFields() {
		textEdit = (EditText) findViewById(ViewIds.alert_text);
		emailEdit = (EditText) findViewById(ViewIds.alert_email);

		Bundle bundle = getIntent().getExtras();
		// Same keys that save writes, so the result mirrors the input.
		textEdit.setText(bundle.getString("atws.activity.alerts.text"));
		emailEdit.setText(bundle.getString("atws.activity.alerts.email"));

		emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the email keyboard saves and consumes the event; other actions are left
				// to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					save();
					return true;
				}
				return false;
			}
		});

		// Fields stay editable unless the extra is present and false.
		boolean isEditable = bundle.getBoolean("atws.activity.alerts.isEditable", true);

		emailEdit.setEnabled(isEditable);
		textEdit.setEnabled(isEditable);
	}

	/**
	 * Compares the current text with the original extras, so undoing an edit counts as no change.
	 */
	public boolean hasChanges() {
		Bundle bundle = getIntent().getExtras();
		return !StringUtils.areEqual(bundle.getString("atws.activity.alerts.text"), textEdit.getText().toString()) ||
				!StringUtils.areEqual(bundle.getString("atws.activity.alerts.email"), emailEdit.getText().toString());
	}

	public Dialog onCreateDialog(int id) {
		// 4 is the id of the unsaved changes dialog
		if (id == 4) {
			return createDiscardDialog();
		}
		return null;
	}

	/**
	 * Back is always consumed; every other key returns false.
	 */
	public boolean onKeyDown(int keyCode, @SuppressWarnings("unused") KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasChanges()) {
				host.showTheDialog(4);
			} else {
				cancelAction.run();
			}
			return true;
		}
		return false;
	}

	public void save() {
		Intent intent = new Intent();
		intent.putExtra("atws.activity.alerts.text", textEdit.getText().toString());
		intent.putExtra("atws.activity.alerts.email", emailEdit.getText().toString());
		host.setResult(Activity.RESULT_OK, intent);
		finishActivity();
	}
}
