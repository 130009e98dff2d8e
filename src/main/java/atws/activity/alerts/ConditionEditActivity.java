/*
 * Edits one alert condition in a transparent activity, using a price spinner and a percent spinner
 * whose values come from a CompositeSubscription. onCreateGuarded gets the subscription first,
 * because the row setup reads price rule settings, rate and count from it, and then builds the
 * ConditionEditor that holds the editing logic. The screen closes by one of two paths:
 * saveAndFinish returns RESULT_OK with the editor's result intent, and discardAndFinish returns
 * RESULT_CANCELED. Pressing back with unsaved changes first asks through dialog 4.
 * getSelectedPrice and getSelectedPercent pass the spinners' current choices to PriceRulesView
 * callers.
 */
package atws.activity.alerts;

import app.bridge.SubscriptionKeys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.DialogButtonsBar;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.ui.editor.PercentEditorAdapter;
import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.util.BaseUIUtil;

import control.PriceValue;
import control.PriceRule;

import app.alerts2.ConditionEditor;
import app.alerts2.PriceRulesView;
import app.alerts2.PriceRuleSubscription;

import atws.shared.subscription.CompositeSubscription;

import app.resources2.ResourceStrings;

public class ConditionEditActivity extends BaseActivity<CompositeSubscription> implements PriceRulesView, ConfigMenuHost {
    private ConditionEditor m_logic;
    private TwsSpinnerEditor<PriceEditorAdapter> m_priceEditor;
    private TwsSpinnerEditor<PercentEditorAdapter> m_percentEditor;
    /**
     * Cached by getSubscription. onCreateGuarded fills it first, so later methods use it without a
     * null check.
     */
    private CompositeSubscription m_subscription;

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public boolean configItemsPresent() {
        // The config menu appears only when allowFeedback is true.
        return allowFeedback();
    }

    @Override
    public void setCaption(String caption) {
        final TwsToolbar twsToolbar = getTwsToolbar();
        // The toolbar may be absent; in that case the caption is not shown.
        if (twsToolbar != null) {
            twsToolbar.setTitleText(caption);
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.condition;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before showing the save/discard dialog that onCreateDialog builds for
        // id 4.
        if (m_logic.hasChanges()) {
            BaseUIUtil.hideSoftInputFromBinder(getActivity(), getWindow().getDecorView().getWindowToken());
            showDialog(4);
        } else {
            discardAndFinish();
        }
    }

    @Override
    public void discardAndFinish() {
        setResult(Activity.RESULT_CANCELED);
        // Calls the base back handling directly; calling this class's onBackPressed would check
        // for changes again and reopen the dialog.
        super.onBackPressed();
    }

    @Override
    public BaseSubscription getSubscription() {
        // Reuses the subscription already registered for this activity's key and rebinds it to
        // this instance with setParams. A new one is made only when none is found.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new CompositeSubscription(createSubscriptionKey(), this);
        } else {
            m_subscription.setParams(this);
        }
        return m_subscription;
    }

    /*
     * Sets up and attaches event listeners to the UI elements
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Must come before setupPriceRow and setupPercentRow, which read from m_subscription.
        getSubscription();

        setContentView(R.layout.alert_condition_edit);
        m_logic = new ConditionEditor(this);
        // savedInstanceState is null on a first launch, so the editor gets either saved state or
        // nothing.
        m_logic.initialize(savedInstanceState);

        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.getNavigationView().setOnClickListener(view -> onBackPressed());
        }

        // The bar's save and discard callbacks are the same two exits the back dialog uses.
        new DialogButtonsBar(contentView(), null, this::saveAndFinish, null, this::discardAndFinish);

        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    BaseUIUtil.hideSoftInputFromBinder(getActivity(), view.getWindowToken());
                }
                // Returning false leaves the spinner's own touch handling intact; the listener
                // only hides the keyboard on press.
                return false;
            }
        };
        findViewById(R.id.spinner_method).setOnTouchListener(onTouch);
        findViewById(R.id.spinner_operator).setOnTouchListener(onTouch);
        findViewById(R.id.spinner_type).setOnTouchListener(onTouch);

        setupPriceRow();
        setupPercentRow();
    }

    private void saveAndFinish() {
        if (m_logic.hasChanges()) {
            // A null intent means the edited values could not form a valid result, so the activity
            // stays open and shows an invalid-price caption.
            Intent intent = m_logic.buildResultIntent();
            if (intent != null) {
                setResult(Activity.RESULT_OK, intent);
                super.onBackPressed();
            } else {
                m_subscription.setCaption(ResourceStrings.getString(R.string.INVALID_PRICE));
            }
        } else {
            // Saving with nothing changed behaves like cancelling.
            discardAndFinish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after the base onStop.
        m_logic.resetDatePicker();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // Skipped if the editor has not been created yet.
        if (m_logic != null) {
            m_logic.saveState(outState);
        }
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (id == 4) {
            // SAVE runs saveAndFinish and DISCARD runs discardAndFinish, so both dialog choices
            // close the screen unless the save is invalid.
            return BaseUIUtil.createDialog(this, ResourceStrings.getString(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD, ConditionEditActivity.this::saveAndFinish,
                    ConditionEditActivity.this::discardAndFinish);
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The editor sees the result before the base class does.
        m_logic.handleResult(requestCode, resultCode, data);
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Refreshes the editor's fields on every resume, after the base class has resumed.
        m_logic.showFields();
    }

    private void setupPriceRow() {
        m_priceEditor = (TwsSpinnerEditor<PriceEditorAdapter>) findViewById(R.id.priceEditor);
        // When the subscription is disabled, the price editor gets no adapter here.
        if (m_subscription.isEnabled()) {
            processPriceRules();
        }
    }

    private void setupPercentRow() {
        m_percentEditor = (TwsSpinnerEditor<PercentEditorAdapter>) findViewById(R.id.percentEditor);
        PercentEditorAdapter percentEditorAdapter = new PercentEditorAdapter(this);
        m_percentEditor.setAdapter(percentEditorAdapter);
        // The saved count is selected by its string form, so a count of 5 selects the entry "5".
        m_percentEditor.setSelection(Integer.toString(m_subscription.getCount()));
    }

    @Override
    public void processPriceRules() {
        // The same rate gives both the initial selection, via the rule's toPriceValue, and the
        // value the adapter is built around, via computeValue.
        double rate = m_subscription.getRate();

        PriceValue value = m_subscription.getSettings().toPriceValue(rate);

        PriceEditorAdapter priceEditorAdapter = new PriceEditorAdapter(this, m_subscription.getSettings(), m_subscription.computeValue(rate));
        m_priceEditor.setAdapter(priceEditorAdapter);
        m_priceEditor.setSelection(value.toString());
    }

    @Override
    public PriceValue getSelectedPrice() {
        PriceRule settings = m_subscription.getSettings();
        Object selection = m_priceEditor.getSelection();
        // Returns null when there are no price rule settings or the selection is not a Double.
        if (settings != null && selection instanceof Double) {
            return settings.toPriceValueOrNull((Double) selection);
        }
        return null;
    }

    @Override
    public int getSelectedPercent() {
        Object selection = m_percentEditor.getSelection();
        // Returns 0 when the selection is not an Integer, including when nothing is selected.
        if (selection instanceof Integer) {
            return (Integer) selection;
        }
        return 0;
    }

    @Override
    public PriceRuleSubscription getTheSubscription() {
        return m_subscription;
    }
}
