/*
 * Builds and updates the buy, sell, swap, options and open-account buttons of a contract-details
 * section, switching between an icon layout and a legacy layout. findBaseViews resolves colors,
 * wires the open-account button and calls updateButtonLayout, which picks the layout from
 * isTradingEnabled, inflates it into orderButtonsContainer and rebinds primaryLabel,
 * secondaryLabel, swapButton and optionsButton. updatePanel reinflates when that choice has
 * changed, then sets visibility, enabled state and click handlers from the host's record, section
 * flags and trading restrictions. All record and section state is read through m_host cast to
 * ImpactSectionListener.
 */
package contractdetails;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import atws.app.R;

import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.ContractDetailsPanel;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.impact.contractdetails3.components.ImpactTradingRestrictedBottomSheetDialog;
import atws.impact.dialogs.openaccount.ImpactNonClientOpenAccountBottomSheetDialog;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FeatureUtils;
import atws.shared.util.OrderHelper;

import com.google.android.material.button.MaterialButton;

import control.AllowedFeatures;
import control.Record;

import java.util.List;

import app.contractdetails.sheet.ImpactSectionListener;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import portfolio.PositionUtils;

/**
 * Buy/Sell buttons panel of the Impact contract details
 */

public class ImpactButtonsPanel extends ContractDetailsPanel {

    public ViewGroup orderButtonsContainer;

    public MaterialButton swapButton;
    public MaterialButton optionsButton;
    public View openAccountButton;

    /**
     * Layout currently inflated: true for the icon trading buttons, false for the legacy ones;
     * updatePanel compares it with isTradingEnabled to decide whether to reinflate.
     */
    public boolean useIconButtons;
    /**
     * Text colors given to a one-sided restricted button; disabledTint is that button's background
     * tint when icons are not used.
     */
    public ColorStateList basicTextColors;
    public ColorStateList disabledTint;

    public ImpactButtonsPanel(ImpactSectionListener sectionListener) {
        super(sectionListener);
    }

    @Override
    public boolean allowsTradingPermission() {
        return FeatureUtils.isNotRestrictedAlt() || AllowedFeatures.isHsbcMode();
    }

    @Override
    public List getRestrictedButtonIds() {
        // Adds to the list returned by the base class the three buttons this panel introduces, so
        // restriction handling covers them as well.
        List list = super.getRestrictedButtonIds();
        list.add(swapButton);
        list.add(optionsButton);
        list.add(openAccountButton);
        return list;
    }

    @Override
    public void updateForNoRecord() {
        // With no record the trading button groups are hidden; openAccountButton keeps its current
        // visibility.
        orderButtonsContainer.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);

    }

    @Override
    public void hideDetails() {
        super.hideDetails();
        orderButtonsContainer.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);
    }

    @Override
    public void findViews() {
        super.findViews();
        // The fund-account message from the base layout is hidden each time views are looked up.
        BaseUIUtil.setVisibleOrGone(container.findViewById(R.id.fund_account_message), false);
    }

    @Override
    public void findBaseViews() {
        // Colors are resolved before any layout so updatePanel can apply them to restricted
        // buttons.
        basicTextColors = ContextCompat.getColorStateList(((ImpactSectionListener) m_host).getActivity(),R.color.impact_fg_basic_selector);
        disabledTint = BaseUIUtil.resolveColorStateList(((ImpactSectionListener) m_host).getActivity(),R.attr.impact_fg_disabled);

        openAccountButton = container.findViewById(R.id.btn_open_account);
        openAccountButton.setOnClickListener(view -> openAccount(view));
        // The container must be found before updateButtonLayout, which inflates the buttons into
        // it; findViews then runs after the buttons exist.
        orderButtonsContainer = container.findViewById(R.id.order_buttons_container);

        updateButtonLayout();
        findViews();


    }

    @Override
    public String getPanelLoggerName() {
        return "ImpactButtonsPanelAdapter";
    }

    @Override
    public void rebuild() {
        // Children are re-added in a fixed order, restrictions link first and warning last, which
        // sets their order within the container.
        container.removeAllViews();
        container.addView(restrictionsLink);
        container.addView(orderButtonsContainer);
        container.addView(titleLabel);
        container.addView(valueLabel);
        container.addView(openAccountButton);
        container.addView(warningView);
    }

    @Override
    public void updatePanel() {
        // Reinflates only when the trading state has flipped since the last layout, e.g. the
        // record gains buy permission while the section is shown, expandable and has options
        // enabled.
        if (useIconButtons != isTradingEnabled()) {
            updateButtonLayout();
        }

        super.updatePanel();

        boolean isOptionsEnabled = isOptionsEnabled();

        if (((ImpactSectionListener) m_host).isSectionShown()) {
            orderButtonsContainer.setVisibility(View.VISIBLE);

            Record record = ((ImpactSectionListener) m_host).record();
            if (TradingPermissionUtils.isBuyPermission(record)) {

                // Swap is shown only for expandable sections, and is enabled and clickable only
                // when this section is the header.
                if (((ImpactSectionListener) m_host).isSectionExpandable()) {
                    swapButton.setVisibility(View.VISIBLE);

                    boolean isSectionHeader = ((ImpactSectionListener) m_host).isSectionHeader();
                    swapButton.setEnabled(isSectionHeader);
                    if (isSectionHeader) {
                        swapButton.setOnClickListener(buttonClickListener);
                    }
                } else {
                    swapButton.setVisibility(View.GONE);
                }

                optionsButton.setVisibility(isOptionsEnabled ? View.VISIBLE : View.GONE);
                optionsButton.setOnClickListener(buttonClickListener);

                if (record.restrictions() != null) {
                    // One-sided restriction: the button of the side PositionUtils reports stays
                    // visible but is restyled and its click opens the restrictions dialog;
                    // otherwise the trading buttons give way to the restrictions link.
                    if (PositionUtils.isOneSided(record)) {

                        boolean isSell = PositionUtils.isSellSide(record);
                        // For a label such as "•BUY•" (length 5), the leading bullet at 0..1 is
                        // made transparent so the word stays centered, while the trailing bullet
                        // at 4..5 is raised by BaselineShiftSpan, bold and in the negative color.
                        String label = "•" + ResourceStrings.getString(isSell ? R.string.SELL : R.string.BUY) + "•";
                        SpannableString spannableString = new SpannableString(label);
                        spannableString.setSpan(new BaselineShiftSpan(), spannableString.length() - 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(BaseUIUtil.resolveColor(primaryLabel, R.attr.impact_negative)), spannableString.length() - 1, spannableString.length() - 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), spannableString.length() - 1, spannableString.length() - 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        MaterialButton button = (MaterialButton) (isSell ? secondaryLabel : primaryLabel);

                        // Without icon buttons, or when isHsbcMode() is true, the button gets the
                        // disabled tint; otherwise its icon switches to the inactive variant.
                        if (AllowedFeatures.isHsbcMode() || !useIconButtons) {
                            ViewCompat.setBackgroundTintList(button, disabledTint);
                        } else {
                            setButtonIcon(button, isSell ? R.drawable.btn_impact_order_sell_inactive : R.drawable.btn_impact_order_buy_inactive);
                        }
                        button.setOnClickListener(this.restrictionsClickListener);
                        button.setText(spannableString);
                        button.setTextColor(basicTextColors);
                        restrictionsLink.setVisibility(View.GONE);
                    } else {
                        // Not one-sided: only the restrictions link remains and the order buttons
                        // and options button are hidden.
                        restrictionsLink.setVisibility(View.VISIBLE);
                        orderButtonsContainer.setVisibility(View.GONE);
                        ((MaterialButton) primaryLabel).setVisibility(View.GONE);
                        ((MaterialButton) secondaryLabel).setVisibility(View.GONE);
                        optionsButton.setVisibility(View.GONE);
                    }
                } else {
                    restrictionsLink.setVisibility(View.GONE);
                }
            }

        } else if (isOptionsEnabled) {
            // Section not shown but options enabled: only the options button is left in the
            // container.
            titleLabel.setVisibility(View.GONE);
            orderButtonsContainer.setVisibility(View.VISIBLE);
            swapButton.setVisibility(View.GONE);
            ((MaterialButton) primaryLabel).setVisibility(View.GONE);
            ((MaterialButton) secondaryLabel).setVisibility(View.GONE);
            optionsButton.setVisibility(View.VISIBLE);
            optionsButton.setOnClickListener(buttonClickListener);
        }


    }


    @Override
    public BaseTradingRestrictedBottomSheetDialog createRestrictionsDialog(CharSequence text) {
        return ImpactTradingRestrictedBottomSheetDialog.newInstance(text);
    }

    public final void inflateLegacyButtons() {
        orderButtonsContainer.removeAllViews();
        // The container is passed only for layout parameters (attachToRoot false); the view is
        // added to orderButtonsContainer explicitly.
        View optionButtonsView = LayoutInflater.from(orderButtonsContainer.getContext()).inflate(R.layout.contract_details_3_trading_buttons_old, container, false);
        orderButtonsContainer.addView(optionButtonsView);
        orderButtonsContainer.requestLayout();

        // Buttons are looked up from the panel container, which reaches the newly added children;
        // removeAllViews above has dropped the previous set, so these lookups find the fresh
        // views.
        primaryLabel = ((TextView) container.findViewById(R.id.btn_buy));
        secondaryLabel = ((TextView) container.findViewById(R.id.btn_sell));
        ViewStub viewStub = container.findViewById(R.id.btn_swap);
        // Under isGlobalTrader() the stub gets a themed inflater before inflate, so the swap
        // button takes the overlay style; the options stub below is treated the same way.
        if (AllowedFeatures.isGlobalTrader()) {
            viewStub.setLayoutInflater(LayoutInflater.from(new ContextThemeWrapper(viewStub.getContext(), R.style.ThemeOverlay_GlobalTrader_SwapButton)));
        }
        swapButton = ((MaterialButton) viewStub.inflate());

        ViewStub viewStub1 = container.findViewById(R.id.btn_options);
        if (AllowedFeatures.isGlobalTrader()) {
            viewStub1.setLayoutInflater(LayoutInflater.from(new ContextThemeWrapper(viewStub1.getContext(), R.style.ThemeOverlay_GlobalTrader_SwapButton)));
        }
        optionsButton = ((MaterialButton) viewStub1.inflate());

        setButtonLabels();
    }

    public final void inflateTradingButtons() {
        orderButtonsContainer.removeAllViews();

        View optionButtonsView = LayoutInflater.from(orderButtonsContainer.getContext())
                .inflate(AllowedFeatures.isHsbcMode() ? R.layout.hsbc_trading_buttons : R.layout.impact_trading_buttons, container, false);
        orderButtonsContainer.addView(optionButtonsView);
        orderButtonsContainer.requestLayout();

        primaryLabel = container.findViewById(R.id.btn_buy);
        secondaryLabel = container.findViewById(R.id.btn_sell);
        swapButton = container.findViewById(R.id.btn_swap);
        BaseUIUtil.setVisibleOrGone(swapButton, ((ImpactSectionListener) m_host).isSectionExpandable());
        // Tests the text the layout defines, since setButtonLabels runs later: a label of more
        // than one word may wrap to two lines.
        if (swapButton.getText().toString().trim().contains(" ")) {
            swapButton.setMaxLines(2);
        }
        optionsButton = (MaterialButton) container.findViewById(R.id.btn_options);
        BaseUIUtil.setVisibleOrGone(optionsButton, isOptionsEnabled());

        setButtonLabels();

        // isHsbcMode() uses the inverse icons; otherwise the impact icons apply, with a red text
        // selector and a separate sell icon under isGlobalTrader().
        if (AllowedFeatures.isHsbcMode()) {
            setButtonIcon((MaterialButton) primaryLabel, R.drawable.ic_impact_order_buy_inverse);
            setButtonIcon((MaterialButton) secondaryLabel, R.drawable.ic_impact_order_sell_inverse);
            setButtonIcon(swapButton, R.drawable.ic_impact_order_buy_sell);
            setButtonIcon(optionsButton, R.drawable.ic_impact_order_options);
        } else {
            setButtonIcon((MaterialButton) primaryLabel, R.drawable.btn_impact_order_buy);
            if (AllowedFeatures.isGlobalTrader()) {
                ((MaterialButton) secondaryLabel).setTextColor(AppCompatResources.getColorStateList(((MaterialButton) secondaryLabel).getContext(), R.color.impact_red_selector));
                setButtonIcon((MaterialButton) secondaryLabel, R.drawable.btn_impact_order_sell_gt);
            } else {
                setButtonIcon((MaterialButton) secondaryLabel, R.drawable.btn_impact_order_sell);
            }
            setButtonIcon(swapButton, R.drawable.btn_impact_order_swap);
            setButtonIcon(optionsButton, R.drawable.btn_impact_order_options);
        }
    }

    public final void updateButtonLayout() {
        // Records the chosen mode before inflating, so the next updatePanel only reinflates on a
        // change.
        useIconButtons = isTradingEnabled();
        if (useIconButtons) {
            inflateTradingButtons();
        } else {
            inflateLegacyButtons();
        }
    }

    public final void openAccount(View view) {
        ImpactNonClientOpenAccountBottomSheetDialog dialog = ImpactNonClientOpenAccountBottomSheetDialog.newInstance();
        dialog.show(((ImpactSectionListener) m_host).getActivity().getSupportFragmentManager(), "");
    }

    public final void setButtonIcon(MaterialButton button, int resId) {
        button.setIconResource(resId);
    }

    public final void setButtonLabels() {
        ((MaterialButton) primaryLabel).setText(R.string.BUY);
        ((MaterialButton) secondaryLabel).setText(R.string.SELL);
        swapButton.setText(R.string.IMPACT_SWAP);
        optionsButton.setText(R.string.IMPACT_OPTIONS);
    }

    public final boolean isTradingEnabled() {
        // Requires buy permission and a shown section, plus either options with an expandable
        // section or isHsbcMode(); e.g. buy permission, shown, options enabled but not expandable
        // gives false when isHsbcMode() is false.
        return TradingPermissionUtils.isBuyPermission(((ImpactSectionListener) m_host).record())
                && ((ImpactSectionListener) m_host).isSectionShown()
                && (isOptionsEnabled() && ((ImpactSectionListener) m_host).isSectionExpandable() || AllowedFeatures.isHsbcMode());
    }

    public final boolean isOptionsEnabled() {
        boolean isOptionsEnabled = false;
        Record record = ((ImpactSectionListener) m_host).record();
        Record record1 = ((ImpactSectionListener) m_host).getUnderlyingRecord();
        // Without the helper flag the result is false. With no underlying record the main record's
        // own order flag decides; otherwise the underlying must be flagged and the main record
        // must not be a bag type, so a flagged underlying with a bag record gives false.
        if (AllowedFeatures.isHelperFlagSet()) {
            if (record1 == null) {
                return OrderHelper.isOrderFlagged(record);
            }

            if (OrderHelper.isOrderFlagged(record1) && !SecType.fromCode(record.secTypeCode()).isBagType()) {
                isOptionsEnabled = true;
            }
        }
        return isOptionsEnabled;
    }


    /**
     * Raises the text by a third of the font ascent.
     */
    public static class BaselineShiftSpan extends SuperscriptSpan {
        @Override
        public void updateDrawState(TextPaint tp) {
            // ascent() is negative, so adding a third of it moves the baseline up; an ascent of
            // -31 gives -10.33, truncated to -10 pixels.
            tp.baselineShift += (int) (tp.ascent() / 3.0f);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Applied during measuring as well, so layout accounts for the raised glyph.
            paint.baselineShift += (int) (paint.ascent() / 3.0f);
        }
    }

}
