/*
 * Resolves a fixed set of colors once, at construction, and applies them to change text and other
 * numeric strings. pickTextColor and applyRecordText choose a color from the sign of a numeric
 * string; pickTextColor switches to the dark variants only when asked. A subclass can override
 * getLegBackgroundColor, which the constructor calls, to change labelTextColor.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.Record;

import app.resources2.ResourceStrings;

import resources.ColorRes;
import resources.DimenIds;
import resources.StringIds;

import text.StringUtils;

public abstract class ContractDetailsTextStyle {
    public final int positiveTextColor;
    public final int positiveBackgroundColor;
    public final int negativeBackgroundColor;
    public final int neutralBackgroundColor;
    public final int negativeTextColor;
    public final int positiveTextColorBright;
    public final int neutralTextColor;
    public final int positiveBackgroundColorDark;
    public final int negativeBackgroundColorDark;
    public final int labelTextColor;

    public ContractDetailsTextStyle(Context context) {
        positiveTextColor = BaseUIUtil.resolveColor(context, DimenIds.positive_text_color);
        positiveBackgroundColor = BaseUIUtil.resolveColor(context, DimenIds.positive_background_color);
        negativeBackgroundColor = BaseUIUtil.resolveColor(context, DimenIds.negative_background_color);
        // The only color read from ResourceStrings rather than resolved from the context.
        neutralBackgroundColor = ResourceStrings.getColor(ColorRes.neutral_background);
        negativeTextColor = BaseUIUtil.resolveColor(context, DimenIds.negative_text_color);
        positiveTextColorBright = BaseUIUtil.resolveColor(context, DimenIds.positive_text_color_bright);
        neutralTextColor = BaseUIUtil.resolveColor(context, DimenIds.neutral_text_color);
        positiveBackgroundColorDark = BaseUIUtil.resolveColor(context, DimenIds.positive_background_color_dark);
        negativeBackgroundColorDark = BaseUIUtil.resolveColor(context, DimenIds.negative_background_color_dark);
        // Called from the constructor, so an override runs before the subclass's own fields are
        // set.
        labelTextColor = getLegBackgroundColor(context);
    }

    public int getLegBackgroundColor(Context context) {
        return BaseUIUtil.resolveColor(context, DimenIds.label_text_color);
    }

    /**
     * Non-numeric text gets the neutral color. A negative value gets negativeBackgroundColorDark
     * when dark text is asked for, else positiveTextColorBright. Any other number gets
     * positiveBackgroundColorDark when dark, else negativeTextColor.
     */
    public int pickTextColor(boolean useDarkText, String value) {
        if (BaseUIUtil.isNotNumeric(value)) {
            return neutralTextColor;
        }
        if (BaseUIUtil.isNegative(value)) {
            return useDarkText ? negativeBackgroundColorDark : positiveTextColorBright;
        }
        return useDarkText ? positiveBackgroundColorDark : negativeTextColor;
    }

    /**
     * Builds "change (percent)" text. For example, change "-1.5" and percent "2.3%" give "-1.5
     * (+2.3%)". Characters 0 to 4 are colored by the sign of "-1.5", and the rest, space and
     * brackets included, by the sign of "+2.3%".
     */
    public void applyRecordText(TextView textView, Record record) {
        String mainValue = record.change();
        String text = "";
        if (StringUtils.isNotEmpty(mainValue)) {
            text += mainValue;
        }
        String subValue = record.changePercent();
        String subWithBrackets = "";
        if (StringUtils.isNotEmpty(subValue)) {
            // A plus sign is added only when the percent starts with a digit, so a leading "-" is
            // kept. charAt is only reached once the string is known to be non-empty.
            if (Character.isDigit(subValue.charAt(0))) {
                subValue = "+" + subValue;
            }
            subWithBrackets = " (" + subValue + ")";
            text += subWithBrackets;
        }
        SpannableString formatted = new SpannableString(text);
        if (StringUtils.isNotEmpty(mainValue) && StringUtils.isNotEmpty(subWithBrackets)) {
            formatted.setSpan(
                    new ForegroundColorSpan(BaseUIUtil.isNegative(mainValue) ? positiveTextColorBright : negativeTextColor),
                    0,
                    mainValue.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            formatted.setSpan(
                    new ForegroundColorSpan(BaseUIUtil.isNegative(subValue) ? positiveTextColorBright : negativeTextColor),
                    mainValue.length(),
                    formatted.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // With only one part present, the whole view's text color is set instead of using
            // spans.
            String source = StringUtils.isNotEmpty(mainValue) ? mainValue : subValue;
            textView.setTextColor(BaseUIUtil.isNegative(source) ? positiveTextColorBright : negativeTextColor);
        }
        textView.setText(BaseUIUtil.wrapBidi(formatted));
        textView.setContentDescription(ResourceStrings.getString(StringIds.change_description) + " " + text);
        // The view hides when both change and percent are empty.
        BaseUIUtil.setVisibleOrGone(textView, StringUtils.isNotEmpty(text));
    }
}
