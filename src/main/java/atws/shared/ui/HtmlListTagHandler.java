/*
 * Turns the bullet spans of HTML ordered lists into numbered spans while Html builds the text.
 * handleTag routes opening and closing li and ol tags, matched case-insensitively, to four hooks;
 * other tags are ignored. BulletListHandler drops a zero-length marker span at the text end when
 * an ol opens, and on its close renumbers from 1 the bullets that start at or after that marker.
 */
package atws.shared.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import resources.DimenRes;

/**
 * Formats {@code li}/{@code ol} HTML list content for Android text widgets.
 */
public abstract class HtmlListTagHandler implements Html.TagHandler {

    public final int gapPx;

    /**
     * @param gapPx gap in pixels passed to the numbered list spans
     */
    public HtmlListTagHandler(float gapPx) {
        // The float gap is truncated, so 12.7 px becomes 12; forActivity already passes a whole
        // pixel size.
        this.gapPx = (int) gapPx;
    }

    public static void placeSpanAtEnd(Editable output, Object span) {
        int end = output.length();
        // A zero-length SPAN_MARK_MARK span stays at its current offset as later text is appended,
        // so it keeps marking this point.
        output.setSpan(span, end, end, Spanned.SPAN_MARK_MARK);
    }

    public static Object lastSpanOf(Spanned output, Class<?> type) {
        Object[] spans = output.getSpans(0, output.length(), type);
        if (spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1];
    }

    public static void appendSpan(Editable output, Object span) {
        placeSpanAtEnd(output, span);
    }

    public static Object findLastSpan(Spanned output, Class<?> type) {
        return lastSpanOf(output, type);
    }

    public static HtmlListTagHandler forActivity(Activity activity) {
        Resources res = activity.getResources();
        int gap = res.getDimensionPixelSize(DimenRes.list_item_gap);
        return new BulletListHandler(gap);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            handleOpenTag(tag, output);
        } else {
            handleCloseTag(tag, output);
        }
    }

    public final void handleOpenTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li")) {
            startListItem(output);
        } else if (tag.equalsIgnoreCase("ol")) {
            startOrderedList(output);
        }
    }

    public final void handleCloseTag(String tag, Editable output) {
        if (tag.equalsIgnoreCase("li")) {
            endListItem(output);
        } else if (tag.equalsIgnoreCase("ol")) {
            endOrderedList(output);
        }
    }

    public abstract void endListItem(Editable output);

    public abstract void endOrderedList(Editable output);

    public abstract void startListItem(Editable output);

    public abstract void startOrderedList(Editable output);

    /**
     * Replaces the bullets of {@code <ol>} items with numbered spans.
     */
    public static class BulletListHandler extends HtmlListTagHandler {

        public BulletListHandler(int gapPx) {
            super(gapPx);
        }

        @Override
        public void endListItem(Editable output) {
        }

        @Override
        public void endOrderedList(Editable output) {
            // A closing ol with no open marker, such as a stray tag, leaves the text unchanged.
            Object flagged = findLastSpan(output, ListItemMarker.class);
            if (flagged == null) {
                return;
            }

            int from = output.getSpanStart(flagged);
            // Removing the marker means a second closing ol cannot consume it again.
            output.removeSpan(flagged);

            // Walk the BulletSpans recorded while inside this <ol> and reassign them
            // sequential numbers.
            BulletSpan[] bullets = output.getSpans(
                    0, output.length(), BulletSpan.class);

            int index;
            // Scans backwards for the first bullet starting before the marker; e.g. bullets
            // starting at 0, 10 and 20 with the marker at 10 stop at index 0, so the bullets at 10
            // and 20 are renumbered. With none before the marker, index ends at -1 and all bullets
            // are renumbered.
            for (index = bullets.length - 1; index >= 0; index--) {
                Object candidate = bullets[index];
                if (output.getSpanStart(candidate) < from) {
                    break;
                }
            }

            int nextNumber = 1;
            for (int i = index + 1; i < bullets.length; i++) {
                BulletSpan bullet = bullets[i];
                int start = output.getSpanStart(bullet);
                int end = output.getSpanEnd(bullet);
                output.removeSpan(bullet);

                Object numbered = new NumberedListSpan(gapPx);
                ((NumberedListSpan) numbered).setNumber(nextNumber++);
                output.setSpan(numbered, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public void startListItem(Editable output) {
        }

        @Override
        public void startOrderedList(Editable output) {
            // Records where this ordered list begins so endOrderedList can tell its bullets from
            // earlier ones.
            appendSpan(output, new ListItemMarker());
        }
    }

    /**
     * Empty type used only to mark the text offset where an ordered list opened.
     */
    public static class ListItemMarker {
    }
}
