/*
 * Contract-details button panel that adds a full-chart button to the base panel. The button hides
 * while the contract is active or editable and otherwise shows with the shared click listener.
 * updatePanel also hides it until the host is loaded and changes nothing until the host is ready.
 * With no record, the title label is resized too: error height and three lines when active or
 * editable, button height and two lines otherwise. Restriction messages open the bottom-sheet
 * dialog.
 */
package atws.activity.contractdetails2;

import android.view.View;

import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.ContractDetailsPanel;
import atws.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import atws.app.R;

import java.util.List;

import app.resources2.ResourceStrings;

public class ButtonsPanelAdapter extends ContractDetailsPanel {
    public View fullChartButton;

    public ButtonsPanelAdapter(ContractDetailsFlags flags) {
        super(flags);
    }

    @Override
    public void updateForNoRecord() {
        // m_host must be a ContractDetailsFlags; any other host fails on this cast.
        boolean active = ((ContractDetailsFlags) m_host).isActive();
        boolean editable = ((ContractDetailsFlags) m_host).isEditable();
        if (active || editable) {
            if (fullChartButton != null) {
                fullChartButton.setVisibility(View.GONE);
            }
            // The taller error height leaves room for the three lines set next.
            titleLabel.getLayoutParams().height = ResourceStrings.getDimension(R.dimen.cd_error_height);
            titleLabel.setMaxLines(3);
        } else {
            if (fullChartButton != null) {
                fullChartButton.setVisibility(View.VISIBLE);
                fullChartButton.setOnClickListener(buttonClickListener);
            }
            titleLabel.getLayoutParams().height = ResourceStrings.getDimension(R.dimen.ct_new_button_height);
            titleLabel.setMaxLines(2);
        }
    }

    @Override
    public void findBaseViews() {
        super.findBaseViews();
        // May be null when the container has no full_chart view; the visibility updates check for
        // that.
        fullChartButton = container.findViewById(R.id.full_chart);
    }

    @Override
    public String getPanelLoggerName() {
        return "ButtonsPanelAdapter";
    }

    @Override
    public void rebuild() {
        super.rebuild();
        // After the base rebuild, the button is put back at index 0, so it comes first among the
        // container's children.
        container.addView(fullChartButton, 0);
    }

    @Override
    public void updatePanel() {
        super.updatePanel();
        // The base panel still updates, but the button and trading links wait until the host is
        // ready.
        if (!((ContractDetailsFlags) m_host).isReady()) {
            return;
        }

        if (fullChartButton != null) {
            if (((ContractDetailsFlags) m_host).isLoaded()) {
                boolean active = ((ContractDetailsFlags) m_host).isActive();
                boolean editable = ((ContractDetailsFlags) m_host).isEditable();
                if (active || editable) {
                    fullChartButton.setVisibility(View.GONE);
                } else {
                    fullChartButton.setVisibility(View.VISIBLE);
                    fullChartButton.setOnClickListener(buttonClickListener);
                }
            } else {
                fullChartButton.setVisibility(View.GONE);
            }
        }

        // Reached only when the host is ready.
        updateTradingLinks();
    }

    @Override
    public List getVisibleCandidates() {
        List ret = super.getVisibleCandidates();
        // Extends the base list so the button counts among the visible candidates.
        ret.add(fullChartButton);
        return ret;
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createRestrictionsDialog(CharSequence message) {
        return TradingRestrictedBottomSheetDialog.newInstance(message);
    }
}
