/*
 * Binds a record's position and PnL into a row of views, using the colors of
 * ContractDetailsTextStyle. bind first sets the current record, then shows or hides the position
 * label and PnL views by whether the position is nonzero. It then writes the long or short label
 * through the ClientHandler and colors the PnL. The zigzag icon opens option exercise for the
 * current record and is shown according to that record's option exercise key.
 */
package atws.activity.contractdetails;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtils;

import app.bridge.ConnectionClient;

import control.ConnectionController;
import control.Record;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

import options.ClientHandler;

import portfolio.PositionUtils;

import text.StringUtils;

public class PositionRowView extends ContractDetailsTextStyle {
    public TextView pnlValueView;

    public TextView pnlLabelView;
    public ClientHandler privacyController;
    public final View zigzagIcon;
    public Record currentRecord;

    public PositionRowView(View view) {
        super(view.getContext());

        int positionLabelId = getPositionLabelId();
        // A subclass that returns Integer.MIN_VALUE from getPositionLabelId gets no
        // privacyController, and the position text is then never written.
        if (positionLabelId != Integer.MIN_VALUE) {
            privacyController = new ClientHandler(
                    view,
                    positionLabelId,
                    PrivacyDisplayMode.HIDE_PASSTHROW_CLICK);
        }

        // Setup zigzag icon
        zigzagIcon = view.findViewById(R.id.zigzagIcon);
        if (zigzagIcon != null) {
            zigzagIcon.setOnClickListener(v -> onZigzagClick(v));
        }

        // Setup PnL view
        if (ConnectionClient.getInstance2().isPnlEnabled()) {
            pnlValueView = (TextView) view.findViewById(R.id.pnl_value);
            pnlLabelView = (TextView) view.findViewById(R.id.pnl_label);
            if (pnlLabelView != null) {
                pnlLabelView.setText(R.string.PnL);
            }
        }
    }

    private void onZigzagClick(View view) {
        OptionExerciseUtils.openOptionExercise(currentRecord);
    }

    public int getPositionLabelId() {
        return R.id.position_label;
    }

    public int getLongLabelRes() {
        return R.string.LONG_2;
    }

    public int getShortLabelRes() {
        return R.string.SHORT_2;
    }

    /**
     * Bonds use bondPosition and all other security types use position, chosen from the secType
     * code.
     */
    public static String getDisplaySymbol(Record record) {
        return SecType.isBond(SecType.fromCode(record.secType()))
                ? record.bondPosition()
                : record.position();
    }

    /**
     * Background: neutral gives positiveBackgroundColor, pnlAsk 1 gives negativeBackgroundColor,
     * anything else gives neutralBackgroundColor. Text color is positiveTextColor when neutral,
     * else pickTextColor with dark text when pnlAsk is 6. For example, not neutral, pnlAsk 6 and
     * "-3" give neutralBackgroundColor with negativeBackgroundColorDark text.
     */
    public void updatePnlLabel(String text, boolean neutral, int pnlAsk, boolean isRed) {
        if (pnlValueView != null) {
            boolean positive = (pnlAsk == 1);
            boolean isDarkText = (pnlAsk == 6);
            int bgColor = neutral ? positiveBackgroundColor : positive ? negativeBackgroundColor : neutralBackgroundColor;

            pnlValueView.setText(StringUtils.safeText(text));
            int textColor = neutral ? positiveTextColor : pickTextColor(isDarkText, text);
            pnlValueView.setTextColor(textColor);
            pnlValueView.setBackgroundColor(bgColor);
            pnlValueView.setTypeface(null, isRed ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }

    /**
     * A null value becomes "0" and gets no prefix, and "-5" gets the short label followed by a
     * space and "-5". Only the exact string "0" drops the prefix, so "0.0" gets the long label.
     */
    public void updateValueText(String text, boolean isNegative) {
        if (text == null) {
            text = "0";
        }
        boolean isZero = text.equals("0");
        boolean isShort = text.startsWith("-");
        String prefix = isZero ? "" : ResourceStrings.getString(isShort ? getShortLabelRes() : getLongLabelRes()) + " ";
        CharSequence suffix = BaseUIUtil.wrapBidi(text);
        SpannableString formattedText = BaseUIUtil.buildSuffixedString(prefix + suffix, isNegative);
        int labelColor = getPositionRowColor();
        if (privacyController != null) {
            privacyController.setText(formattedText, labelColor);
        }

        if (zigzagIcon != null) {
            // The zigzag icon follows currentRecord, so setCurrentRecord must run before this call, as
            // bind does.
            String optionExerciseKey = currentRecord != null ? currentRecord.optionExerciseKey() : null;
            OptionExerciseUtils.updateViewVisibility(zigzagIcon, optionExerciseKey);
        }
    }

    public void setCurrentRecord(Record rec) {
        this.currentRecord = rec;
    }

    public int getPositionRowColor() {
        return labelTextColor;
    }

    public void bind(Record record, int row) {
        setCurrentRecord(record);
        String text = getDisplaySymbol(record);
        boolean hasPosition = PositionUtils.isNonZero(text);

        if (privacyController != null) {
            privacyController.setVisibility(hasPosition ? View.VISIBLE : View.GONE);
        }
        BaseUIUtil.setVisibleOrGoneAll(hasPosition, pnlValueView, pnlLabelView);
        updateValueText(text, record.isPositionEmphasized());

        // When PnL is disabled an empty string is passed, and the PnL views are null in that case.
        String pnl = ConnectionClient.getInstance2().isPnlEnabled() ? record.pnl() : "";

        // The highlight applies unless the subscription manager suppresses it.
        boolean show = record.isPnlHighlighted() && !ConnectionController.getInstance().getSubscriptionManager().suppressesPnlHighlight();

        // The row index is passed as pnlAsk and the stale flag as isRed, so a stale PnL shows in
        // italics.
        updatePnlLabel(pnl, show, row, record.isPnlStale());
    }
}
