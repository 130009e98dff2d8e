/*
 * Hosts the alert editor screen. onCreateGuarded builds an AlertEditLogic, which wires the save,
 * create and cancel buttons and creates an AlertEditView form panel holding the name, email and
 * message fields and two section titles. Keys, dialogs, saved state, results, resume and stop are
 * forwarded to that logic. A completion callback kept on the subscription holds a pending
 * navigation: navigateAway stores it and requests back, applying changes or finishing runs it, and
 * back presses, errors and fresh data clear it. The config menu and config dialog enable their
 * items by the alert's state.
 */
package atws.activity.alerts;

import app.alerts2.AlertActivityBase;
import alertedit.AlertSubscription;
import app.alerts2.ConditionGroup;
import app.alerts2.ConditionSelector;
import app.alerts2.ConditionSubscription;
import app.alerts2.EditTextOrderField;
import app.alerts2.OrderConditionsView;
import app.alerts2.OrderFormPanel;

import app.alerts.Alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuCallback;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.util.BaseUIUtil;

import app.bridge.SubscriptionKeys;

import com.google.android.material.textfield.TextInputLayout;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceStrings;

import atws.shared.subscription.TradingSubscription;

import utils.SnackbarHelper;

public class AlertEditActivity extends BaseActivity<TradingSubscription> implements OrderConditionsView, ConfigMenuHost, navigation.NavigateAwayListener {

  /**
   * Built in onCreateGuarded and null before that; getSubscription and onStop rely on that null.
   */
  private AlertEditLogic m_logic;
  /**
   * Cached subscription, which getSubscription locates or creates lazily.
   */
  private TradingSubscription m_subscription;

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_default_back_3dot;
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  /** The activity's view lookup in the form OrderEntryHost (OrderConditionsView) declares it. */
  @Override
  public View findViewById(int id) {
    return super.findViewById(id);
  }

  public class AlertEditLogic extends AlertActivityBase {
    public final Button saveButton;
    public final View createPanel;
    public final View buttonPanel;

    /**
     * Needs the content view to be set already, since the panels and buttons are looked up in it.
     * Save applies changes with asNew null, create passes Boolean.TRUE, and cancel just finishes.
     */
    public AlertEditLogic(OrderConditionsView activity) {
      super(activity);
      createPanel = activity.findViewById(R.id.button_panel_create);
      buttonPanel = activity.findViewById(R.id.button_panel);
      saveButton = (Button) buttonPanel.findViewById(R.id.button_save);
      BaseUIUtil.setContentDescriptionByMode(saveButton, null, "SAVE_BTN");
      saveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          applyChanges(true, null);
        }
      });

      Button createButton = (Button) createPanel.findViewById(R.id.button_create);
      BaseUIUtil.setContentDescriptionByMode(createButton, null, "CREATE_BTN");
      createButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          applyChanges(true, Boolean.TRUE);
        }
      });
      Button cancelButton = (Button) createPanel.findViewById(R.id.button_cancel);
      BaseUIUtil.setContentDescriptionByMode(cancelButton, null, "CANCEL_BTN");
      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishActivity();
        }
      });
    }

    @Override
    public OrderFormPanel createPresenter() {
      return new AlertEditView(activity);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
      // A back press drops any stored navigation, so leaving goes through the normal back handling
      // instead of the stored callback.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        clearPendingNavigation();
      }
      return super.handleKeyDown(keyCode, event);
    }

    @Override
    public void applyChangesAndRun(boolean goBack, Boolean asNew, Runnable callback) {
      // While a navigation is stored, goBack is overridden with false. The stored action, run
      // after the caller's own callback, then decides where the screen goes.
      final Runnable pending = AlertEditActivity.this.getSubscription().getCompletionCallback();
      if (pending != null) {
        // run the pending navigation once the changes are applied
        super.applyChangesAndRun(false, asNew, new Runnable() {
          @Override
          public void run() {
            if (callback != null) {
              callback.run();
            }
            pending.run();
          }
        });
      } else {
        super.applyChangesAndRun(goBack, asNew, callback);
      }
    }

    /**
     * Default target stored when navigateAway gets null; it just closes the activity.
     */
    public final Runnable finishAction = new Runnable() {
      @Override
      public void run() {
        AlertEditLogic.this.activity.finish();
      }
    };
    
    public final void clearPendingNavigation() {
      AlertEditActivity.this.getSubscription().setCompletionCallback(null);
    }
    
    public void navigateAwayWith(Runnable action) {
      // The stored action later runs from finishActivity or after changes are applied.
      AlertEditActivity.this.getSubscription().setCompletionCallback(action != null ? action : finishAction);
      onBackRequested();
    }
    
    @Override
    public void showError(String message) {
      // A failure drops the stored navigation, so a later finish uses the default behaviour
      // instead of the stored target.
      clearPendingNavigation();
      super.showError(message);
    }

    @Override
    public void onDataReady() {
      // Freshly loaded data also drops any stored navigation.
      clearPendingNavigation();
    }
    
    @Override
    public void onStateChanged() {
      // Save is enabled only with pending changes. The create/cancel panel shows for a new alert
      // (no id) and the save panel for an existing one, so exactly one of them is visible.
      saveButton.setEnabled(hasPendingChanges());
      BaseUIUtil.setVisibleOrGone(createPanel, getAlertId() == null);
      BaseUIUtil.setVisibleOrGone(buttonPanel, getAlertId() != null);
    }
    
    @Override
    public void finishActivity() {
      // A stored navigation takes the place of the normal finish.
      Runnable callback = AlertEditActivity.this.getSubscription().getCompletionCallback();
      if (callback != null) {
        callback.run();
      } else {
        super.finishActivity();
      }
    }
  }

  public static abstract class AlertTextField extends EditTextOrderField {
    public AlertTextField(OrderConditionsView activity, int containerId, int textViewId, int handleId, OrderFieldBase.ValueListener valueListener) {
      // The container is looked up by id in the host; enableHintAnimation casts it to
      // TextInputLayout, so the container must be one.
      super(activity.getActivity(), activity.findViewById(containerId), textViewId, handleId, valueListener);
    }
    
    public void enableHintAnimation() {
      ((TextInputLayout) getContainer()).setHintAnimationEnabled(true);
    }
  }
  
  public static class AlertEditView extends OrderFormPanel {
    public AlertTextField nameField;
    public AlertTextField emailField;
    public AlertTextField messageField;
    public SectionTitleHolder conditionSection;
    public SectionTitleHolder settingsSection;

    public AlertEditView(OrderConditionsView host) {
      super(host);
    }

    @Override
    public EditTextOrderField createSummaryRow(OrderConditionsView host) {
      // The name field serves as the panel's summary row and shows the alert's name when an Alert
      // value is applied.
      nameField = new AlertTextField(host, R.id.name_holder, R.id.name, Integer.MAX_VALUE, rowListener) {
        @Override
        public void applyValue(Object value) {
          setValue(((Alert) value).getName());
        }
      };
      return nameField;
    }

    @Override
    public ConditionSelector createConditionSelector(OrderConditionsView host) {
      return new ConditionSelector(host, new ArrayList<>(), host.findViewById(R.id.new_condition_holder),
          Integer.MAX_VALUE);
    }

    @Override
    public void createViews(OrderConditionsView host, Activity activity) {
      super.createViews(host, activity);
      // Built after the base views. Each applyValue casts its value to Alert, so only Alert values
      // may be applied to these fields.
      emailField = new AlertTextField(host, R.id.email_holder, R.id.email, Integer.MAX_VALUE, rowListener) {
        @Override
        public void applyValue(Object value) {
          setValue(((Alert) value).getEmail());
        }
      };
      messageField = new AlertTextField(host, R.id.message_holder, R.id.message, Integer.MAX_VALUE, rowListener) {
        @Override
        public void applyValue(Object value) {
          String text = ((Alert) value).getMessage();
          // the placeholder message is not shown in the field
          if (!StringUtils.stringsEqual("$MESSAGE$", text)) {
            setValue(text);
          }
        }
      };
    }

    @Override
    public void registerItems() {
      super.registerItems();
      // Email and message are registered after the base panel's own items.
      add(emailField);
      add(messageField);
    }

    @Override
    public void resetDefaults() {
      super.resetDefaults();
      // The section holders are created here, so getHintView and getLabelView need resetDefaults
      // to have run first.
      conditionSection = new SectionTitleHolder(host, R.id.condition_section);
      settingsSection = new SectionTitleHolder(host, R.id.settings_section);
    }
    
    @Override
    public void restoreState(ConditionSubscription subscription) {
      super.restoreState(subscription);
      // Hint animation turns on only one second after the first layout, so restored values appear
      // without animating their hints. The listener removes itself so it runs once, and the
      // handler check skips the work when the view is no longer attached to a window.
      getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
          getView().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (getView().getHandler() != null) {
                getNameField(AlertEditView.this).enableHintAnimation();
                getEmailField(AlertEditView.this).enableHintAnimation();
                getMessageField(AlertEditView.this).enableHintAnimation();
              }
            }
          }, 1000L);
        }
      });
    }
    
    @Override
    public void applyState(ConditionGroup conditionGroup) {
      super.applyState(conditionGroup);
      // After the base state is applied, the message field is set to the condition group's id.
      messageField.setValue(conditionGroup.getId());
    }

    @Override
    public void sendOrder(String message, String email, boolean update) {
      // When update is false, the updating flag is raised around the two setValue calls. The
      // message goes to the message field and the email to the email field.
      if (!update) {
        setUpdating(true);
      }
      messageField.setValue(message);
      emailField.setValue(email);
      if (!update) {
        setUpdating(false);
      }
    }

    @Override
    public String getMessageText() {
      return messageField.getCurrentValue();
    }

    @Override
    public String getSymbolText() {
      return emailField.getCurrentValue();
    }

    @Override
    public TextView getHintView() {
      return settingsSection.getTitle();
    }

    @Override
    public TextView getLabelView() {
      return conditionSection.getTitle();
    }
    
    public static class SectionTitleHolder {
      public final TextView titleView;

      public SectionTitleHolder(OrderConditionsView host, int id) {
        View findViewById = host.findViewById(id);
        // The section view must contain a TextView with id title.
        titleView = (TextView) findViewById.findViewById(R.id.title);
      }
      
      public TextView getTitle() {
        return titleView;
      }
    }
  }

  @Override
  public AlertSubscription getTheSubscription() {
    // Called for its side effect of locating or creating m_subscription before the field is
    // returned.
    getSubscription();
    return m_subscription;
  }

  @Override
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    return SubscriptionKeys.ALERT_EDIT;
  }

  @Override
  public TradingSubscription getSubscription() {
    // The subscription is located first, then created if none exists. A new one is stamped with
    // the alert id when there is one. Creating it reads m_logic, so this must not need to create
    // one before onCreateGuarded has built m_logic: until then there is none (null).
    if (m_subscription == null) {
      m_subscription = locateSubscription();
    }
    if (m_subscription == null && m_logic != null) {
      m_subscription = new TradingSubscription(createSubscriptionKey());
      if (m_logic.getAlertId() != null) {
        m_subscription.setTimestamp(m_logic.getAlertId());
      }
    }
    return m_subscription;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // The keyboard stays hidden on entry. The content view is set before AlertEditLogic is built
    // because its constructor finds buttons in it, and initialize then gets the saved state.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
    setContentView(R.layout.alert_entry);
    m_logic = new AlertEditLogic(this);
    m_logic.initialize(savedInstanceState);
    // The toolbar's back goes through the same back-key path as the hardware key, which includes
    // dropping any stored navigation.
    getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        m_logic.handleKeyDown(KeyEvent.KEYCODE_BACK, null);
      }
    });
    // Snackbars are attached to the button holder view.
    new SnackbarHelper().attach(this, findViewById(R.id.button_holder));
  }

  @Override
  public Dialog onCreateDialog(int id) {
    Dialog dialog = m_logic.createDialog(id);
    // The logic gets first choice, and a null dialog falls back to the base activity.
    return dialog == null ? super.onCreateDialog(id) : dialog;
  }

  @Override
  public void checkButtons() {
    m_logic.onStateChanged();
  }

  @Override
  public void onSaveInstanceStateGuarded(Bundle outState) {
    super.onSaveInstanceStateGuarded(outState);
    m_logic.saveState(outState);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = m_logic.handleKeyDown(keyCode, event);
    // Keys the logic does not handle go to the base activity.
    return handled == false ? super.onKeyDown(keyCode, event) : handled;  
  }

  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // 82: config menu dialog, enable items by alert state
    if (id == 82 && dialog instanceof ConfigMenuCallback) {
      // Each entry pairs a label with whether it is enabled. Example, with the local isEditable
      // true: a new alert enables only CREATE_ALERT, and DELETE is off. An existing active alert
      // with pending changes enables SAVE_CHANGES, DEACTIVATE and DELETE, with ACTIVATE off.
      Alert alert = m_subscription.getAlert();
      boolean isEditable = !AlertActivityBase.isEditable(alert);
      boolean isActivated = alert != null && alert.isActive();
      boolean isNewAlert = m_logic.getAlertId() == null;
      ConfigMenuCallback callback = (ConfigMenuCallback) dialog;
      ArrayList<Pair<String, Boolean>> configItemsList = new ArrayList<Pair<String, Boolean>>();
      configItemsList.add(new Pair<String, Boolean>(ResourceStrings.getString(R.string.CREATE_ALERT), Boolean.valueOf(isEditable && isNewAlert)));
      configItemsList.add(new Pair<String, Boolean>(ResourceStrings.getString(R.string.SAVE_CHANGES), Boolean.valueOf(isEditable && !isNewAlert && m_logic.hasPendingChanges())));
      configItemsList.add(new Pair<String, Boolean>(ResourceStrings.getString(R.string.ACTIVATE), Boolean.valueOf(isEditable && !isNewAlert && !isActivated)));
      configItemsList.add(new Pair<String, Boolean>(ResourceStrings.getString(R.string.DEACTIVATE), Boolean.valueOf(isEditable && !isNewAlert && isActivated)));
      configItemsList.add(new Pair<String, Boolean>(ResourceStrings.getString(R.string.DELETE), Boolean.valueOf(isNewAlert == false)));
      callback.onConfigItemsReceived(configItemsList);
    }
  }

  @Override
  public void updateFromAlertInfo(Alert alertInfo) {
    m_logic.updateAlertInfo(alertInfo);
  }

  @Override
  public void showConditionSelect(String key) {
    m_logic.showWarning(key);
  }

  @Override
  public void alertSubmitted() {
    // After a submit, the alert is reloaded.
    m_logic.reload();
  }

  @Override
  public void orderRequestFailed(String errorMessage) {

  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    m_logic.refresh();
  }

  @Override
  public void updateMainOrderFromOrderData() {
    // do nothing
  }

  private static AlertTextField getNameField(AlertEditView alertEditView) {
    return alertEditView.nameField;
  }

  private static AlertTextField getEmailField(AlertEditView alertEditView) {
    return alertEditView.emailField;
  }

  private static AlertTextField getMessageField(AlertEditView alertEditView) {
    return alertEditView.messageField;
  }

  @Override
  public void onStop() {
    super.onStop();
    // The presenter is paused only if onCreateGuarded got as far as building the logic.
    if (m_logic != null) {
      m_logic.pausePresenter();
    }
  }

  @Override
  public void navigateAway(Runnable target) {
    m_logic.navigateAwayWith(target);
  }
  
  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    m_logic.onActivityResult(requestCode, resultCode, data);
    super.onActivityResultGuarded(requestCode, resultCode, data);
  }
  
  @Override
  public List<PageConfigContext> configItemsList() {
    List<PageConfigContext> result = new ArrayList<>();
    // Shared by CREATE_ALERT and SAVE_CHANGES. A new alert is applied with goBack true and asNew
    // TRUE. An existing one is applied with goBack false and asNew null, so saving keeps the
    // screen open.
    Runnable createAction = new Runnable() {
      @Override
      public void run() {
        boolean isNew = m_logic.getAlertId() == null;
        m_logic.applyChanges(isNew, isNew ? Boolean.TRUE : null);
      }
    };
    PageConfigContext.PageConfigType action = PageConfigContext.PageConfigType.ACTION;
    PageConfigContext.PageConfigType navigation = PageConfigContext.PageConfigType.ACTION;
    result.add(new PageConfigContext(ResourceStrings.getString(R.string.CREATE_ALERT), action, createAction, null, "CreateAlert"));
    result.add(new PageConfigContext(ResourceStrings.getString(R.string.SAVE_CHANGES), action, createAction, null, "SaveChanges"));
    // DEACTIVATE and ACTIVATE both call toggleActive, so the result depends on the alert's current
    // state, not on which item was picked.
    result.add(new PageConfigContext(ResourceStrings.getString(R.string.DEACTIVATE), navigation, new Runnable() {
      @Override
      public void run() {
        m_logic.toggleActive();
      }
    }, null, "Deactivate"));
    result.add(new PageConfigContext(ResourceStrings.getString(R.string.ACTIVATE), navigation, new Runnable() {
      @Override
      public void run() {
        m_logic.toggleActive();
      }
    }, null, "Activate"));
    result.add(new PageConfigContext(ResourceStrings.getString(R.string.DELETE), navigation, new Runnable() {
      @Override
      public void run() {
        m_logic.submitChanges();
      }
    }, null, "Delete"));
    return result;
  }
}
