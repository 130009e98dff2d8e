package utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * An input filter that lets an edit through only when the whole text it would give is valid.
 */
public abstract class ValidatingInputFilter implements InputFilter {

    /** Whether the text after the edit may stand. */
    public abstract boolean isInputValid(String newValueString);

    /** The text the edit gives: dest with source(start, end) in place of dest(dstart, dend). */
    private static String resultOf(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String before = dest == null ? "" : dest.toString();
        return before.substring(0, dstart) + source.subSequence(start, end) + before.substring(dend);
    }

    /** Null keeps the edit; "" drops it. */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return isInputValid(resultOf(source, start, end, dest, dstart, dend)) ? null : "";
    }
}
