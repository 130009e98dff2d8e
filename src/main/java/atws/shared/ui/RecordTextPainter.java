/*
 * Keeps a set of TextViews in step with a Record, with subclasses listing the views in three
 * groups: main text views, prefixed value views and all views. updateFromRecord derives a status
 * through BaseUIUtil.getStatus and calls bindStatus. bindStatus writes the status text, the main
 * text and the plus-prefixed value text, then applies the status colors and the normal or selected
 * text color, and only then stores the status in currentStatus. applyStatusToViews and
 * applyStatusStyle compare against that stored status, so it must change only after the views are
 * styled.
 */
package atws.shared.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.Record;

import text.Logger;

import utils.NamedLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paints the text views bound to a Record.
 * <p>
 * Texts are only replaced when they differ from the displayed ones, while text and
 * background colors are switched depending on the status of the record.
 */
public abstract class RecordTextPainter {

    public final int normalTextColor;
    public final int selectedTextColor;

    public final int statusOneBackground;
    public final int statusSixTextColor;
    public final int statusFiveTextColor;
    public final int statusFiveBackground;

    /**
     * Starts at -1, which is not a highlighted status, so the first highlighted status saves each
     * view's original colors.
     */
    public int currentStatus = -1;
    /**
     * getLoggerName is called while this field is initialized, which is before a subclass's fields
     * and constructor body have run, so implementations cannot rely on them.
     */
    public final Logger m_logger = new NamedLogger(getLoggerName() + "@" + hashCode());

    /**
     * Captured when a view enters a highlighted status and put back when it leaves; each view
     * keeps its own pair, and these fields hold the last one captured.
     */
    public ColorStateList savedTextColors;
    public Drawable savedBackground;
    private final Map<TextView, ColorStateList> m_savedTextColorsByView = new HashMap<>();
    private final Map<TextView, Drawable> m_savedBackgroundByView = new HashMap<>();

    /**
     * Skips null entries and accepts a null array, returning an empty list for it.
     */
    public static List nonNullViews(TextView... views) {
        final List list = new ArrayList();
        if (views != null) {
            for (TextView view : views) {
                if (view != null) {
                    list.add(view);
                }
            }
        }
        return list;
    }

    public static void tintTextView(int color, TextView textView) {
        textView.setTextColor(color);
    }

    public static void colorTextView(int color, TextView textView) {
        textView.setTextColor(color);
    }

    /**
     * Compares with equals on the displayed CharSequence object, so the result depends on its
     * concrete type. isTextChangedSequence compares the String forms instead.
     */
    public static boolean isTextChanged(String t, TextView textView) {
        return !textView.getText().equals(t);
    }

    public static boolean isTextChangedLabel(String l, TextView view) {
        CharSequence text = view.getText();
        return !text.equals(l);
    }

    public static boolean isTextChangedSequence(CharSequence sb, TextView textView) {
        final String newtext = sb.toString();
        final String curText = textView.getText().toString();
        return !curText.equals(newtext);
    }

    /**
     * Initializes instance of this class
     *
     * @param parentView the parent View of the widget
     */
    public RecordTextPainter(View parentView) {
        // All colors are resolved once from the parent view's context and are final afterwards.
        normalTextColor = BaseUIUtil.resolveColor(parentView.getContext(), resources.DimenIds.normal_text_color);
        selectedTextColor = BaseUIUtil.resolveColor(parentView.getContext(), resources.DimenIds.selected_text_color);

        statusOneBackground = BaseUIUtil.resolveColor(parentView.getContext(), resources.DimenIds.status_one_background);
        statusSixTextColor = BaseUIUtil.resolveColor(parentView.getContext(), resources.DimenIds.status_six_text_color);

        statusFiveTextColor = BaseUIUtil.resolveColor(parentView.getContext(), resources.DimenIds.status_five_text_color);
        statusFiveBackground = BaseUIUtil.resolveColor(parentView.getContext(), resources.DimenIds.status_five_background);
    }

    public void setFormattedText(TextView view, CharSequence charSequence) {
        view.setText(BaseUIUtil.toDisplayText(charSequence));
    }

    public void setTextColorAll(int color) {
        getTextViews().forEach(tv -> tintTextView(color, tv));
        getPrefixedViews().forEach(tv -> colorTextView(color, tv));
    }

    public final void setFormattedTextView(CharSequence s, TextView textView) {
        setFormattedTextOnly(textView, s);
    }

    public final void setPlainTextView(String t, TextView textView) {
        setFormattedText(textView, t);
    }

    public final void applyTextToView(CharSequence s, Record viewedRecord, TextView view) {
        setTextIfChanged(view, BaseUIUtil.applyTextStyle(s, viewedRecord.getTextStyle()), true);
    }

    public Logger getLogger() {
        return m_logger;
    }

    public abstract String getLoggerName();

    /**
     * Adds "+" only before a leading digit: "1.5" becomes "+1.5", while "-1.5", an empty string
     * and null come back unchanged.
     */
    public String withPlusPrefix(String s) {
        if (s != null && !s.isEmpty() && Character.isDigit(s.charAt(0))) {
            return "+" + s;
        }
        return s;
    }

    public final CharSequence formatRecordValue(int status, String value) {
        if (value != null) {
            return BaseUIUtil.formatStatusText(status, value);
        }
        return "";
    }

    public void setFormattedTextOnly(TextView view, CharSequence charSequence) {
        view.setText(BaseUIUtil.toDisplayText(charSequence));
    }

    public abstract List<TextView> getPrefixedViews();

    public abstract List<TextView> getTextViews();

    public abstract List<TextView> getAllViews();

    public void setTextIfChanged(TextView view, CharSequence value, boolean keepCurrent) {
        final boolean changed = (!view.getText().equals(value));
        // When keepCurrent is true the text is written even if it is equal. applyTextToView passes
        // true but only reaches views already found changed.
        if (keepCurrent || changed) {
            view.setText(BaseUIUtil.toDisplayText(value));
        }
    }

    // statuses 1, 5 and 6 are painted with their own colors
    public final boolean isHighlightedStatus(int status) {
        return status == 1 ||
                status == 6 ||
                status == 5;
    }

    public final void applyStatusStyle(int status, TextView view) {
        // Transitions are judged against currentStatus, which all views share. Entering a
        // highlighted status saves this view's text colors and background, and leaving one
        // restores them; moving between highlighted statuses keeps the first saved pair. Example:
        // going from 0 to 5 saves and paints the five colors, 5 to 6 keeps the saved background
        // with the six text color, and 6 to 0 restores both.
        final boolean previousHighlighted = isHighlightedStatus(currentStatus);
        final boolean newHighlighted = isHighlightedStatus(status);
        if (previousHighlighted && !newHighlighted) {
            view.setTextColor(m_savedTextColorsByView.get(view));
            view.setBackground(m_savedBackgroundByView.get(view));
        } else {
            if (!previousHighlighted && newHighlighted) {
                savedTextColors = view.getTextColors();
                savedBackground = view.getBackground();
                m_savedTextColorsByView.put(view, savedTextColors);
                m_savedBackgroundByView.put(view, savedBackground);
            }
            if (status == 1) {
                // Status 1 keeps the view's saved text colors and changes only the background.
                view.setTextColor(m_savedTextColorsByView.get(view));
                view.setBackground(new ColorDrawable(statusOneBackground));
            } else if (status == 5) {
                view.setTextColor(statusFiveTextColor);
                view.setBackground(new ColorDrawable(statusFiveBackground));
            } else if (status == 6) {
                view.setTextColor(statusSixTextColor);
                view.setBackground(m_savedBackgroundByView.get(view));
            }
        }
    }

    public void updateStatusText(Record viewedRecord, int status) {
        CharSequence sb = formatRecordValue(status, viewedRecord.getStatusText());

        getAllViews()
                .stream()
                .filter(tv -> isTextChangedSequence(sb, tv))
                .forEach(tv -> applyTextToView(sb, viewedRecord, tv));
    }

    public void applyRecordTexts(Record viewedRecord) {
        String t = viewedRecord.getMainText();
        CharSequence s = BaseUIUtil.applyTextStyle(t, viewedRecord.getTextStyle());
        // The filter compares against the raw main text t, while the styled s is what gets
        // written.
        getTextViews().stream()
                .filter(tv -> isTextChanged(t, tv))
                .forEach(tv -> setFormattedTextView(s, tv));

        String l = withPlusPrefix(viewedRecord.getValueText());
        getPrefixedViews().stream()
                .filter(tv -> isTextChangedLabel(l, tv))
                .forEach(tv -> setPlainTextView(l, tv));
    }

    public void applyRecordColor(Record viewedRecord) {
        int color = BaseUIUtil.isHighlighted(viewedRecord.getMainText()) ? selectedTextColor : normalTextColor;
        setTextColorAll(color);
    }

    public void applyStatusAndColor(Record viewedRecord, int status) {
        applyStatusToViews(status);
        // This runs after status styling, so for main and prefixed views styled there, this color
        // replaces the status text color while the status background stays.
        applyRecordColor(viewedRecord);
    }

    public void applyStatusToViews(int status) {
        // Unchanged statuses skip restyling. bindStatus updates currentStatus only after this
        // runs, so the comparison sees the previous status.
        if (currentStatus != status) {
            getAllViews()
                    .forEach(tv -> applyStatusStyle(status, tv));
        }
    }

    public void bindRecord(Record viewedRecord, int status) {
        // The status text goes to every view first, and applyRecordTexts then overwrites the main
        // and prefixed views, so a view in several groups shows the text written last.
        updateStatusText(viewedRecord, status);
        applyRecordTexts(viewedRecord);
    }

    public void updateFromRecord(Record viewedRecord) {
        int status = BaseUIUtil.getStatus(viewedRecord, viewedRecord.getState(), false);
        bindStatus(viewedRecord, status);
    }

    public void bindStatus(Record viewedRecord, int status) {
        bindRecord(viewedRecord, status);
        applyStatusAndColor(viewedRecord, status);
        currentStatus = status;
    }
}
