/*
 * Queues server prompts and shows the newest one as a selection dialog in the current activity.
 * addPrompt appends a prompt and posts refreshDialog to the UI thread, which closes any different
 * dialog and shows the last queued prompt through a delegate. A plain delegate sends the chosen
 * answer back; an option delegate can first open a date field and send the time. The queue and the
 * two per-id maps, holding shown flags and saved dialog bundles, are guarded together by locking
 * on pendingPrompts. Closing a dialog saves its state into the maps, so a recreated activity can
 * restore it.
 */
package atws.shared.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import account.Account;
import account.AllocationDataHolder;

import atws.activity.base.ActivityUiHost;

import atws.shared.activity.orders.OrderDialogBuilder;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.activity.orders.OrderStateProvider;

import control.ConnectionController;

import ui.dialog.DialogSuppressionStore;
import ui.dialog.SelectionDialog;

import app.orders.cap.DateField;

import models.PromptRequest;

import notifications.WizardHandler;

import resources.StringIds;
import resources.ViewIds;

import app.tagging.FieldTags;

import text.StringUtils;

import utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds async prompts and shows the latest one in the current activity.
 */
public class AsyncPromptManager implements WizardHandler {
  /**
   * Passed to each debug log call in this class, so clearing it silences those messages.
   */
  public static boolean logEnabled = true;

  /**
   * Prompts in arrival order; recreateDialog shows only the last element, and this list is also
   * the lock for both maps below.
   */
  public final List pendingPrompts = new ArrayList();
  /**
   * Prompt id to Boolean telling whether its dialog had been shown when it was last closed; it
   * starts FALSE and is passed to createDialog as wasSaved.
   */
  public final Map promptStates = new HashMap();
  /**
   * Prompt id to the Bundle saved from its dialog on close, later handed to OptionPromptDelegate
   * to restore the chosen option and time.
   */
  public final Map promptBundles = new HashMap();
  public final AppHost host;


  /**
   * The dialog on screen, or null; incoming prompts are compared with it by message id, so the
   * same prompt is not shown twice.
   */
  public SelectionDialog currentDialog;

  public AsyncPromptManager(AppHost host) {
    this.host = host;
  }

  public static void requestRefresh(AsyncPromptManager promptManager) {
    promptManager.scheduleRefresh();
  }

  /**
   * Posts refreshDialog through the host to the UI thread, so the dialog work runs there whichever
   * thread called addPrompt or clear.
   */
  public final void scheduleRefresh() {
    host.postToUi(new Runnable() {
      @Override
      public void run() {
        AsyncPromptManager.this.refreshDialog();
      }
    });
  }

  /**
   * Shows the latest pending prompt unless it is already shown.
   */
  @Override
  public void recreateDialog(Activity ctx) {
    // Activities that do not opt in keep whatever dialog they have, and the queue stays untouched
    // until a later refresh.
    if (ctx instanceof ActivityUiHost && ((ActivityUiHost) ctx).allowAsyncDialogRecreate()) {
      PromptRequest request = null;
      Boolean state = null;

      // Reads the newest prompt and its shown flag under the lock, then builds views outside it.
      synchronized (pendingPrompts) {
        int size = pendingPrompts.size();
        if (size > 0) {
          request = (PromptRequest) pendingPrompts.get(size - 1);
          if (request != null) {
            state = (Boolean) promptStates.get(request.getId());
          }
        }
      }

      if (request != null) {
        // If the newest prompt is already on screen nothing happens; otherwise the old dialog is
        // closed first, so its state is saved before the new one replaces currentDialog.
        boolean samePrompt = isSamePrompt(currentDialog, request);
        if (!samePrompt) {
          closeDialog(ctx);
          showPrompt(ctx, request, (state != null && state.booleanValue()));

        }
      } else if (currentDialog != null) {
        // An emptied queue, for example after clear, closes the dialog still on screen.
        closeDialog(ctx);
      }
    }
  }

  @Override
  public void clear() {
    // All three collections are cleared together, so no flag or bundle outlives its prompt.
    synchronized (pendingPrompts) {
      pendingPrompts.clear();
      promptStates.clear();
      promptBundles.clear();
    }
    scheduleRefresh();
  }

  @Override
  public void addPrompt(PromptRequest promptRequest) {
    String id = promptRequest.getId();
    Logger2.debug("Async prompt received, id=" + id, logEnabled);
    boolean showPrompt = false;
    synchronized (pendingPrompts) {
      // Suppressed prompts, and a prompt whose id matches the dialog on screen, are dropped and
      // never queued.
      showPrompt = canShowPrompt(promptRequest);
      if (showPrompt) {
        pendingPrompts.add(promptRequest);
        // New entries start as not shown with an empty bundle, so a first display builds a fresh
        // dialog and restores nothing.
        promptStates.put(promptRequest.getId(), Boolean.FALSE);
        promptBundles.put(promptRequest.getId(), new Bundle());
      }
    }
    if (showPrompt) {
      scheduleRefresh();

      Logger2.debug("Async prompt shown, id=" + id, logEnabled);
    } else {
      Logger2.debug("Async prompt not shown, id=" + id, logEnabled);
    }
  }

  public final void refreshDialog() {
    // With no activity, or an app listener that is not ready, nothing is shown and the prompt
    // stays queued until the next refresh.
    if (host.activity() != null && ConnectionController.getInstance().getAppListener().isReady()) {
      recreateDialog(host.activity());
    }
  }

  public final boolean canShowPrompt(PromptRequest prompt) {
    String pId = prompt.getId();
    // Example: a suppressible prompt whose id is in the suppression store gives false; a prompt
    // that cannot be suppressed is blocked only when its id equals the current dialog's message
    // id.
    boolean show =
      !(prompt.isSuppressible() && DialogSuppressionStore.isSuppressed(pId))
        && !isSamePrompt(currentDialog, prompt);

    return show;
  }

  public static boolean isSamePrompt(SelectionDialog dialog, PromptRequest prompt) {
    String dialogId = dialog != null ? dialog.getMessageId() : null;
    String promptId = prompt != null ? prompt.getId() : null;

    // Two null or empty ids never match, so a dialog without a message id never blocks a prompt.
    return StringUtils.isNotEmpty(dialogId) && StringUtils.isNotEmpty(promptId)
      && StringUtils.isSame(dialogId, promptId);
  }

  public final void removePromptById(String promptId) {
    if (promptId != null) {
      synchronized (pendingPrompts) {
        // Removes at most one entry, the first with that id, together with that id's flag and
        // bundle.
        Iterator i = pendingPrompts.iterator();
        while (i.hasNext()) {
          PromptRequest prompt = (PromptRequest) i.next();
          if (StringUtils.isSame(prompt.getId(), promptId)) {
            promptStates.remove(promptId);
            promptBundles.remove(promptId);
            i.remove();
            break;
          }
        }
      }
    }
  }

  public final void showPrompt(Activity ctx, PromptRequest prompt, boolean wasSaved) {
    PromptDialogDelegate delegate;
    // A prompt without a type gets the plain answer delegate; any typed prompt gets the option
    // delegate with its saved bundle.
    if (StringUtils.isNullOrEmpty(prompt.getType())) {
      delegate = createPromptDialog(ctx, prompt);
    } else {
      delegate = createRestoredDialog(ctx, prompt);
    }
    // 145 is the dialog id of the async prompt
    currentDialog = delegate.createDialog(ctx, 145, wasSaved);
    currentDialog.showOrRun();
  }

  @Override
  public void closeDialog(Activity ctx) {
    // 145 is the dialog id of the async prompt
    ctx.removeDialog(145);
    // Saves the closing dialog's shown flag and instance state under its message id, so
    // recreateDialog can restore it when the prompt is shown again.
    synchronized (pendingPrompts) {
      if (currentDialog != null) {
        promptStates.put(currentDialog.getMessageId(), currentDialog.wasShown());
        promptBundles.put(currentDialog.getMessageId(), currentDialog.onSaveInstanceState());
      }
    }
    currentDialog = null;
  }

  public final PromptDialogDelegate createPromptDialog(Activity ctx, PromptRequest prompt) {
    return new PromptDialogDelegate(ctx, prompt);
  }

  public final OptionPromptDelegate createRestoredDialog(Activity ctx, PromptRequest prompt) {
    synchronized (pendingPrompts) {
      // Reads the bundle under the lock because addPrompt, clear and closeDialog change the map;
      // the result is null for an id that has no entry.
      return new OptionPromptDelegate(ctx, prompt, (Bundle) promptBundles.get(prompt.getId()));
    }
  }

  /**
   * Builds the dialog for a plain prompt and turns a chosen answer into a reply sent to the
   * server.
   */
  public class PromptDialogDelegate extends OrderDialogBuilder {
    public final Activity activity;
    public final PromptRequest prompt;

    public PromptDialogDelegate(Activity ctx, PromptRequest request) {
      super(request);
      activity = ctx;
      prompt = request;
    }

    @Override
    public SelectionDialog.SelectionListener createDialogCallback(final SelectionDialog dialog) {
      return new SelectionDialog.SelectionListener() {
        @Override
        public void onSelected(String title) {
          onPromptResult(dialog, title);
        }
      };
    }

    /**
     * Closes before removing: closeDialog writes entries for the dialog's id, and removing
     * afterwards drops them with the prompt; the refresh then shows the next queued prompt, if
     * any.
     */
    public void onPromptClosed(SelectionDialog dialog) {
      closeDialog(activity);
      removePromptFor(AsyncPromptManager.this, dialog.getMessageId());
      Logger2.debug("Async prompt closed, id=" + dialog.getMessageId(), logEnabled);
      AsyncPromptManager.requestRefresh(AsyncPromptManager.this);
    }

    public void onPromptResult(final SelectionDialog dialog, final String selected) {
      AppWorkerThread workerThread = AppWorkerThread.getInstance();
      // The reply is built and sent on the worker thread; with no worker nothing is sent, yet the
      // dialog still closes.
      if (workerThread != null) {
        workerThread.execute(new Runnable() {
          @Override
          public void run() {
            int result = computeVisibility(dialog);
            // The reply carries the builder's title, the prompt's account and contract ids, the
            // chosen answer and the dialog's visibility result.
            PromptRequest request = new PromptRequest(getTitle(), prompt.getAccountId(), prompt.getConId(), selected, result);
            ConnectionController.getInstance().sendMessage(request, null);
          }
        });
      }
      onPromptClosed(dialog);
    }
  }

  /**
   * Delegate for typed prompts: choosing an answer that is a field value opens a date field with a
   * submit button instead of replying at once.
   */
  public class OptionPromptDelegate extends PromptDialogDelegate {
    /**
     * Choice and time text restored from the saved bundle; both stay null for a new dialog or an
     * empty bundle.
     */
    public String selectedOption;
    public String manualOrderTime;
    /**
     * Created on the first showOptionField and reused after that; while it is null the save
     * listener stores nothing.
     */
    public DateField optionDialogHelper;
    /**
     * Order state reporting a new order with manual order time supported, used to set up the
     * DateField.
     */
    public final OrderStateProvider defaultAccountFilter = new OrderStateProvider() {
      @Override
      public boolean isNewOrder() {
        return true;
      }

      @Override
      public boolean isManualOrderTimeSupported() {
        return true;
      }
    };

    public OptionPromptDelegate(Activity ctx, PromptRequest request, Bundle stateBundle) {
      super(ctx, request);
      if (!StringUtils.isNullOrEmpty(stateBundle)) {
        selectedOption = stateBundle.getString("SELECTED_OPTION");
        manualOrderTime = stateBundle.getString("MANUAL_ORDER_TIME");
      }
    }

    @Override
    public SelectionDialog createDialog(final Activity ctx, final int request, boolean restoreState) {
      final SelectionDialog dialog = super.createDialogInternal(ctx, request, restoreState, true);
      dialog.setClickable(false);
      dialog.setSaveStateListener(new SelectionDialog.SaveStateListener() {
        @Override
        public void onSaveState(Bundle outState) {
          // Saves only once the option field was opened; otherwise the bundle stays empty and the
          // restored dialog opens plain.
          if (optionDialogHelper != null) {
            outState.putString("SELECTED_OPTION", selectedOption);
            outState.putString("MANUAL_ORDER_TIME", optionDialogHelper.getDisplayText());
          }
        }
      });
      // A restored choice reopens the option field, so a recreated dialog comes back with the date
      // entry shown.
      if (StringUtils.isNotEmpty(selectedOption)) {
        showOptionField(dialog, selectedOption);
      }

      return dialog;
    }

    @Override
    public void onPromptResult(final SelectionDialog dialog, final String selected) {
      // Picking the field value already shown does nothing; any answer that is not a field value
      // takes the plain reply path and closes the dialog.
      if (prompt.isFieldValue(selected)) {
        if (!StringUtils.isSame(selectedOption, selected)) {
          showOptionField(dialog, selected);
        }
      } else {
        super.onPromptResult(dialog, selected);
      }
    }

    /**
     * Parses the first comma-separated value of the chosen option's field data as an int tag id.
     * Example: data "12,x" gives 12, while empty data or a non-number gives 0 after an error log.
     */
    public final int parseFixTag() {
      String fieldData = prompt.getFieldData(selectedOption);
      String[] values = fieldData.split(",", -1);
      int fixTagId = 0;
      try {
        fixTagId = Integer.parseInt(values[0]);
      } catch (NumberFormatException e) {
        Logger2.error("Additional option field fixtag failed to parse: " + values[0], e);
      }
      return fixTagId;
    }

    public final void submitOption(final SelectionDialog dialog) {
      int result = computeVisibility(dialog);
      final PromptRequest optionField = new PromptRequest(getTitle(), prompt.getAccountId(), prompt.getConId(),
        selectedOption, result);

      // The chosen time in milliseconds goes into the field the tag names; an unknown tag adds no
      // time, but TIME_FLAG true is still added and the message is still sent.
      Long millis = optionDialogHelper.getTimeMillis();
      int fixTagId = parseFixTag();

      if (FieldTags.PRIMARY_TIME.getId() == fixTagId) {
        optionField.addField(FieldTags.PRIMARY_TIME.formatValue(millis));
      } else if (FieldTags.SECONDARY_TIME.getId() == fixTagId) {
        optionField.addField(FieldTags.SECONDARY_TIME.formatValue(millis));
      } else {
        Logger2.warn("Unknown fixtagId at additional option field data: " + fixTagId);
      }

      optionField.addField(FieldTags.TIME_FLAG.formatFlag(true));

      AppWorkerThread workerThread = AppWorkerThread.getInstance();
      if (workerThread != null) {
        workerThread.execute(new Runnable() {
          @Override
          public void run() {
            ConnectionController.getInstance().sendMessage(optionField, null);
          }
        });
      }
      onPromptClosed(dialog);
    }

    public final void showOptionField(final SelectionDialog dialog, String selected) {
      selectedOption = selected;
      // Reveals the option field and submit button that the dialog's layout already holds.
      View optionField = dialog.findViewById(ViewIds.option_field);
      optionField.setVisibility(View.VISIBLE);
      View submitButton = dialog.findViewById(ViewIds.option_submit);
      submitButton.setVisibility(View.VISIBLE);
      TextView errorContainer = (TextView) dialog.findViewById(ViewIds.option_label);
      View editField = dialog.findViewById(ViewIds.option_edit);
      // The DateField is made only once; its first value is the restored time text if there is
      // one, else it is set from the prompt's account.
      if (optionDialogHelper == null) {
        optionDialogHelper = new DateField(defaultAccountFilter, activity, editField, OrderFieldBase.FieldListener.NO_OP);
        if (manualOrderTime == null) {
          optionDialogHelper.applyAllocation(AllocationDataHolder.findAccount(prompt.getAccount()));
        } else {
          optionDialogHelper.applyValue(manualOrderTime);
        }
      }
      // The label follows the same tag test as submitOption, so it names the time that will be
      // sent.
      int fixTagId = parseFixTag();
      if (FieldTags.PRIMARY_TIME.getId() == fixTagId) {
        errorContainer.setText(StringIds.primary_time_label);
      } else if (FieldTags.SECONDARY_TIME.getId() == fixTagId) {
        errorContainer.setText(StringIds.secondary_time_label);
      } else {
        Logger2.warn("Unknown fixtagId at additional option field data: " + fixTagId);
      }

      submitButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          submitOption(dialog);
        }
      });

      ViewGroup container = dialog.getContainer();
      int buttonCount = container.getChildCount();

      // dims the button of the selected option
      for (int i = 0; i < buttonCount; i++) {
        Button button = (Button) container.getChildAt(i);
        // A later pick runs this again, so the earlier button returns to alpha 1 and only the new
        // match stays dimmed.
        button.setAlpha(selected.equals(button.getText().toString()) ? 0.6f : 1f);
      }
    }
  }

  public static void removePromptFor(AsyncPromptManager promptManager, String dialogId) {
    promptManager.removePromptById(dialogId);
  }

  public static boolean isLogEnabled() {
    return logEnabled;
  }

  @Override
  public SelectionDialog getCurrentDialog() {
    return currentDialog;
  }
}
