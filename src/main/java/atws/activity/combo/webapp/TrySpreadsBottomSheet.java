/*
 * Builds a bottom sheet whose two description lines mix localized text with inline colored text
 * and tinted icons, and records when the sheet is dismissed. onCreateViewGuarded inflates the
 * layout and builds the spans through iconSpan and ColoredTextSpan. It hands them to
 * setTextWithSpans, which matches the n-th span to the placeholder {n} in the resource string.
 * Dismissal, whether by the done button or otherwise, ends in onDismiss, which clears the
 * first-time flag in AppConfig that WebAppComboActivity checks before showing this sheet.
 */
package atws.activity.combo.webapp;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

public class TrySpreadsBottomSheet extends TwsBottomSheetDialogFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.try_spreads_bottom_sheet, viewGroup, false);

        TextView descr1 = view.findViewById(R.id.line1);
        // The color comes from a theme attribute, and the start offset is filled in later by
        // setTextWithSpans, so this span must sit in the argument position that matches its {n}
        // placeholder.
        ColoredTextSpan fw = new ColoredTextSpan(R.string.WEEKLY_FIRST_LETTER, BaseUIUtil.getColorFromAttr(getContext(), R.attr.fg_red_100));
        ImageSpan imgSettings = iconSpan(descr1, R.drawable.ic_settings, R.attr.colorAccent);
        // Argument order matters: fw replaces {0} and imgSettings covers {1} in the description
        // string.
        setTextWithSpans(descr1, R.string.TRY_SPREADS_DESCRIPTION_1_1, fw, imgSettings);

        TextView descr3 = view.findViewById(R.id.line3);
        ImageSpan imgLike = iconSpan(descr3, R.drawable.ic_impact_feedback_like, R.attr.icon_tint);
        setTextWithSpans(descr3, R.string.TRY_SPREADS_DESCRIPTION_3_1, imgLike);

        // dismiss also leads to onDismiss below, which clears the first-time flag.
        view.findViewById(R.id.done).setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * Creates an icon span tinted with a theme color and sized to a square equal to the label's
     * current text size in pixels, so the icon sits on the baseline at letter height; for example
     * a 42px text size gives bounds 0,0,42,42.
     */
    private ImageSpan iconSpan(TextView label, int drawableId, int tintAttrId) {
        final FragmentActivity activity = getActivity();
        final Drawable img = AppCompatResources.getDrawable(activity, drawableId);

        DrawableCompat.setTint(img, BaseUIUtil.getColorFromAttr(activity, tintAttrId));
        int dimAttr = (int) label.getTextSize();
        img.setBounds(0, 0, dimAttr, dimAttr);
        return new ImageSpan(img, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    /**
     * Replaces the {n} placeholders of the text with the given colored texts and attaches the given spans.
     */
    private void setTextWithSpans(TextView textView, int textResourceId, Object... spanversToApply) {
        String descriptionToCustomize = ResourceStrings.getString(textResourceId);

        // First pass: the placeholder of each colored span is replaced by its text, and the index
        // where it was found is saved in the span; each lookup searches the string as already
        // changed by earlier replacements.
        for (int pairIndex = 0; pairIndex < spanversToApply.length; pairIndex++) {
            String placeholder = "{" + pairIndex + "}";
            int pos = descriptionToCustomize.indexOf(placeholder);

            final Object span = spanversToApply[pairIndex];
            if (span instanceof ColoredTextSpan) {
                ColoredTextSpan coloredSpan = (ColoredTextSpan) span;
                coloredSpan.setStart(pos);
                descriptionToCustomize = descriptionToCustomize.replace(placeholder, coloredSpan.getText());
            }
        }

        // Second pass: colored spans get a foreground color over their inserted text, and any
        // other span object covers its literal placeholder, which stays in the text and is drawn
        // over by the span. For example "{0} tap {1}" with W for {0} becomes "W tap {1}", so W is
        // colored at 0..1 and the icon covers 6..9.
        SpannableString spanToUse = new SpannableString(descriptionToCustomize);
        for (int pairIndex = 0; pairIndex < spanversToApply.length; pairIndex++) {
            String placeholder = "{" + pairIndex + "}";

            final Object span = spanversToApply[pairIndex];
            if (span instanceof ColoredTextSpan) {
                ColoredTextSpan coloredSpan = (ColoredTextSpan) span;
                int start = coloredSpan.getStart();
                spanToUse.setSpan(coloredSpan.createColorSpan(), start, start + coloredSpan.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                int pos = descriptionToCustomize.indexOf(placeholder);
                spanToUse.setSpan(span, pos, pos + placeholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spanToUse);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // With the flag false, WebAppComboActivity no longer shows this sheet on later launches.
        AppConfig.instance.setLegacyOptionChainsFirstTime(false);
    }

    /**
     * Pairs a string resource with a color; start is mutable state written by the first pass of
     * setTextWithSpans and read by its second pass.
     */
    public static class ColoredTextSpan {
        public final int color;
        public int start;
        public final int textResId;

        public ColoredTextSpan(int textResId, int color) {
            this.textResId = textResId;
            this.color = color;
        }

        public ForegroundColorSpan createColorSpan() {
            return new ForegroundColorSpan(color);
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        /**
         * The text is read from resources on each call, so the length used for the color span
         * matches the text inserted in the first pass.
         */
        public String getText() {
            return ResourceStrings.getString(textResId);
        }
    }
}
