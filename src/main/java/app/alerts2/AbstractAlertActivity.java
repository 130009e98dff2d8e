/*
 * Base for alert-editing screens that loads an alert by id, saves it and opens the condition
 * editor. Loading goes through the subclass's store into loadCallback, which keeps the result in
 * loadedAlert and hands it to onAlertLoaded on the host. Saving goes through alertManager, may
 * then switch the alert on or off, and ends by starting saveCallback, which clears the form lists
 * and calls onAlertSaved or onNewAlert. The form fields alert, selectedDays and conditions are
 * filled by restoreState and emptied by clear or by a finished save. Subclasses supply the title,
 * error text, store and the loaded/new-alert hooks.
 */
package app.alerts2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import atws.shared.activity.base.ActivityHost;

import app.alerts.Alert;
import app.alerts.ActionsLoader;
import app.alerts.AlertListener;
import app.alerts.AlertUtils;
import app.alerts.PnlType;
import app.alerts.SendAlertCommand;
import app.alerts.AlertStatusSetter;

import app.navigation.NavigationHub;
import app.resources2.ResourceStrings;

import atws.shared.util.RequestCodes;

import resources.LayoutIds;
import resources.StringIds;

import java.util.Arrays;
import java.util.List;

import utils.Logger2;
import utils.TextJoiner;

public abstract class AbstractAlertActivity extends CurrentActivity {

	/**
	 * Form snapshot taken by restoreState from the panel; read back through the getters.
	 */
	public Alert alert;
	public List conditions;
	/**
	 * Last alert returned by the store; it is replaced only when the new result is not sameAs it,
	 * so reloading an identical alert keeps the earlier object.
	 */
	public Alert loadedAlert;
	public boolean[] selectedDays;
	/**
	 * Id that reloadAlert loads; while null, reloadAlert does nothing.
	 */
	public Long alertId;

	/**
	 * On success, a result with a null id is ignored and neither loadedAlert nor the progress
	 * dialog is touched. Failure only logs and closes the dialog, keeping loadedAlert.
	 */
	public final AlertListener loadCallback = new AlertListener() {
		public void onSuccess() {
			Alert alert = getAlertStore().getResult();
			if (alert.getId() == null) {
				return;
			}
			if (loadedAlert == null || !loadedAlert.sameAs(alert)) {
				loadedAlert = alert;
			}
			dismissDialog(getProgressDialog());
			// Passes loadedAlert, not the fresh result, so after an equal reload subclasses still
			// get the object they saw before.
			runOnHost(new Runnable() {
				@Override
				public void run () {
					onAlertLoaded(loadedAlert);
				}
			});
		}

		public void onFailure() {
			Logger2.error(TextJoiner.join("[alertId=", alertId + "]", getAlertStore().getError()));
			getLogger().error("Details are not loaded: " + getAlertStore().getError(), getHost().loggerName());
			dismissDialog(getProgressDialog());
		}
	};

	public abstract void onAlertLoaded(Alert alert);

	public AlertSaveCallback saveCallback = new AlertSaveCallback();

	/**
	 * Started once a save or reset is done; show reads pendingSave and afterSave, so both are set
	 * before start.
	 */
	public class AlertSaveCallback extends ActivityHost.RunnableAction {

		public Runnable afterSave;
		public boolean pendingSave;

		public AlertSaveCallback() {
			AbstractAlertActivity.this.getHost().super();
		}

		@Override
		public void show(Activity activity) {
			// Drops the form lists so the getters return null after a completed save or reset.
			selectedDays = null;
			conditions = null;

			if (pendingSave) {
				AbstractAlertActivity.this.onAlertSaved();
			} else {
				AbstractAlertActivity.this.onNewAlert();
			}
			// afterSave runs once and is cleared, so a later start, such as reset, does not repeat
			// it.
			if (afterSave != null) {
				afterSave.run();
				afterSave = null;
			}
		}

		public final void setPendingSave(boolean pendingSave) {
			this.pendingSave = pendingSave;
		}

		public final void setAfterSave(Runnable afterSave) {
			this.afterSave = afterSave;
		}
	}

	public ConditionDialog conditionDialog = new ConditionDialog();

	/**
	 * Chooser of primary PnlType values; picking one opens the condition editor with the current
	 * logic, and cancelling just closes it.
	 */
	public class ConditionDialog extends ActivityHost.DialogActionBase {
		public String logic = "n";

		public ConditionDialog() {
			AbstractAlertActivity.this.getHost().super();
		}

		@Override
		public Dialog createDialog() {
			AlertDialog dialog = null;
			// Without an activity no dialog is built and null is returned.
			if (AbstractAlertActivity.this.getActivity() != null) {

				AlertDialog.Builder builder = new AlertDialog.Builder(AbstractAlertActivity.this.getActivity());
				builder.setCancelable(true);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(@SuppressWarnings("unused") DialogInterface dialog) {
						AbstractAlertActivity.this.dismissDialog(ConditionDialog.this);
					}
				});
				final ArrayAdapter adapter = new ArrayAdapter<>(AbstractAlertActivity.this.getActivity(), LayoutIds.condition_type_item,
						Arrays.asList(PnlType.getPrimaryTypes()));

				// -1 leaves no item preselected.
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						PnlType condition = (PnlType) adapter.getItem(item);
						sendCondition(condition, logic);
						AbstractAlertActivity.this.dismissDialog(ConditionDialog.this);
					}
				});
				builder.setTitle(ResourceStrings.getString(StringIds.condition_type_title));
				dialog = builder.create();
			}
			return dialog;
		}

		/** The chooser becomes the current state: the bound activity builds it (onPrepare) and shows it. */
		public void setLogic(String logic) {
			this.logic = logic;
			start();
		}
	}

	public final SendAlertCommand alertManager = new SendAlertCommand();
	public final ActivityHost.MessageAction messenger = getHost().new MessageAction();

	public AbstractAlertActivity(ActivityHost actvityContext) {
		super(actvityContext);
	}

	public abstract int getTitleId();

	public abstract int getErrorMessageId();

	public abstract void onNewAlert();

	public abstract ActionsLoader getAlertStore();

	/**
	 * Joins the screen's error text and alertManager's error on two lines.
	 */
	public void showError() {
		String msgText = alertManager.getError();
		messenger.showMessage(ResourceStrings.getString(getErrorMessageId()) + "\n" + msgText);
	}

	public void restoreState(OrderFormPanel panel) {
		alert = panel.buildOrder();
		selectedDays = panel.getCheckedStates();
		conditions = panel.getConditions();
	}

	public void clear() {
		alert = null;
		selectedDays = null;
		conditions = null;
	}

	/**
	 * On success the flags go on to onAlertCreated; on failure the error is logged and shown and
	 * saveCallback is not started, so afterSave never runs.
	 */
	public void saveAlert(final boolean isLoadingProgressSet, final Alert alert, final boolean createCondition, final Boolean setEnabled,
						   final Runnable afterSave) {
		alertManager.sendAlert(isLoadingProgressSet, alert, new AlertListener() {
			public void onSuccess() {
				onAlertCreated(createCondition, setEnabled, afterSave);
			}

			public void onFailure() {
				Logger2.error(TextJoiner.join("Alert change failed:", alertManager.getError()));
				showError();
			}
		});
	}

	/**
	 * Switches the saved alert on or off, then finishes the save like onAlertCreated does (the
	 * save callback with the same flags). A failed switch shows the error and still finishes the
	 * save: the alert itself is saved.
	 */
	public void setAlertEnabled(final Long savedAlertId, final boolean enabled, final boolean createCondition,
								final Runnable afterSave) {
		final AlertStatusSetter statusSetter = new AlertStatusSetter();
		statusSetter.setStatus(savedAlertId, enabled, new AlertListener() {
			public void onSuccess() {
				finishSave(createCondition, afterSave);
			}

			public void onFailure() {
				Logger2.error(TextJoiner.join("[alertId=", savedAlertId + "]", " status change failed:", statusSetter.getError()));
				messenger.showMessage(ResourceStrings.getString(getErrorMessageId()) + "\n" + statusSetter.getError());
				finishSave(createCondition, afterSave);
			}
		});
	}

	/**
	 * Sets both flags before start, because show reads them when it runs.
	 */
	private void finishSave(boolean createCondition, Runnable afterSave) {
		saveCallback.setPendingSave(createCondition);
		saveCallback.setAfterSave(afterSave);
		saveCallback.start();
	}

	/**
	 * When login reports a single condition type the chooser is skipped and ACCOUNT is used.
	 */
	public void showConditionEditor(String logic) {
		if (NavigationHub.getLoginIntents().singleConditionType()) {
			sendCondition(PnlType.ACCOUNT, logic);
		} else {
			conditionDialog.setLogic(logic);
		}
	}

	/**
	 * Does nothing without an activity; otherwise opens the condition editor with the type id and
	 * logic, and its result comes back under CONDITION_EDITOR.
	 */
	public final void sendCondition(PnlType type, String logic) {
		if (getActivity() == null) {
			return;
		}
		Intent intent = newConditionIntent();
		intent.putExtra("CONDITION_TYPE", type.getId());
		intent.putExtra("LOGIC_BIND", logic);
		startForResult(intent, RequestCodes.CONDITION_EDITOR);
	}

	public List getConditions() {
		return conditions;
	}

	public Alert getAlert() {
		return alert;
	}

	public void startForResult(Intent intent, int requestCode) {
		getActivity().startActivityForResult(intent, requestCode);
	}

	public boolean[] getSelectedDays() {
		return selectedDays;
	}

	public Intent newConditionIntent() {
		return new Intent(getActivity(), NavigationHub.getLaunchIntents().getConditionActivity());
	}

	public AlertListener getLoadCallback() {
		return loadCallback;
	}

	public void setAlertId(Long alertId) {
		this.alertId = alertId;
	}

	public Alert getLoadedAlert() {
		return loadedAlert;
	}

	public void setLoadedAlert(Alert alert) {
		loadedAlert = alert;
	}

	@Override
	public void reset() {
		// With pendingSave false, show takes the onNewAlert path and runs any afterSave still
		// waiting.
		saveCallback.setPendingSave(false);
		saveCallback.start();
	}

	public void reloadAlert () {
		if (alertId != null) {
			 // Loads only when nothing is loaded yet or the loaded alert's status is not final;
			 // the progress dialog is shown first and closed by loadCallback.
			 if (loadedAlert == null || !AlertUtils.isFinal(loadedAlert.getStatus())) {
				getProgressDialog().show();
				getAlertStore().load(alertId, loadCallback, true);
			}
		}
	}

	public void cancelRequest() {
		getAlertStore().cancel();
	}

	/**
	 * setEnabled null leaves the status alone. Otherwise the saved id from alertManager is
	 * switched first; e.g. setEnabled false sends false through setAlertEnabled, which then
	 * finishes the save.
	 */
	public void onAlertCreated(boolean createCondition, Boolean setEnabled, Runnable afterSave) {
		if (Logger2.isDebugEnabled()) {
			Logger2.debug("New alert creation success");
		}
		if (setEnabled != null) {
			setAlertEnabled(alertManager.getResult(), setEnabled, createCondition, afterSave);
		} else {
			saveCallback.setPendingSave(createCondition);
			saveCallback.setAfterSave(afterSave);
			saveCallback.start();
		}
	}
}
