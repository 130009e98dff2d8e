package atws.shared.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import resources.DimenIds;
import resources.DrawableIds;

import java.util.HashMap;

/**
 * Produces spannables whose links are drawn bold in the theme link color, each followed by an
 * external-link icon.
 */
public class LinkSpannableFactory extends Spannable.Factory {

    /**
     * Entries are never removed. Each factory keeps the context, icon size and layout direction
     * that were current when it was first built.
     */
    public static HashMap<Integer, LinkSpannableFactory> spanFactoryCache = new HashMap<Integer, LinkSpannableFactory>();

    public final Drawable linkIcon;
    public final int linkColor;

    public LinkSpannableFactory(Context context, float fontSize) {
        // The icon is 80% of the font size, truncated: 16 gives 12 and 14 gives 11.
        final int iconSize = (int) (fontSize * 0.8);
        linkIcon = AppCompatResources.getDrawable(context, DrawableIds.external_link);
        // Auto-mirroring flips the icon in RTL text. The direction is fixed when the factory is
        // created.
        linkIcon.setAutoMirrored(true);
        linkIcon.setLayoutDirection(BaseUIUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        linkIcon.setBounds(0, 0, iconSize, iconSize);
        linkColor = BaseUIUtil.resolveColor(context, DimenIds.link_color);
    }

    /**
     * The method is synchronized because the cache is a shared HashMap.
     */
    public static synchronized LinkSpannableFactory getInstance(Context context, float fontSize) {
        // The cast applies before the division, so 14.9 becomes 14 and then key 2. Sizes 10 to
        // 14.9 share one factory, built with whichever size came first.
        int fontSizeKey = (int) fontSize / 5;
        if (!spanFactoryCache.containsKey(fontSizeKey)) {
            spanFactoryCache.put(fontSizeKey, new LinkSpannableFactory(context, fontSize));
        }
        return spanFactoryCache.get(fontSizeKey);
    }

    @Override
    public Spannable newSpannable(CharSequence source) {
        return new LinkStyledSpannable(source, linkColor, linkIcon);
    }

    /**
     * Spannable subclass that processes all {@link URLSpan}s to apply a bold style, a custom link color,
     * and an external link icon. It ensures that any new {@link URLSpan} added after construction is also
     * processed accordingly.
     */
    public static class LinkStyledSpannable extends SpannableString {
        public final int linkColor;

        public LinkStyledSpannable(CharSequence source, int linkColor, Drawable linkIcon) {
            super(styleLinks(source, linkColor, linkIcon));
            this.linkColor = linkColor;
        }

        /**
         * Processes the given source text to apply link styling based on its current state:
         * <ul>
         *   <li>If the source is a {@link Spannable} (which typically contains existing {@link URLSpan}s),
         *       the method replaces them with custom {@link BoldColorUrlSpan} using {@code linkColor},
         *       appends an external link icon, and returns the modified {@link SpannableStringBuilder}.</li>
         *   <li>If the source is not a {@link Spannable}, no existing {@link URLSpan}s are present.
         *       In this case, the source is returned unchanged and will be processed later in {@code setSpan}.</li>
         * </ul>
         *
         * @param source The input text, which may or may not contain hyperlinks.
         * @param linkColor The color to be applied to links.
         * @param linkIcon The icon to be appended to links.
         * @return The processed source, either with custom {@link URLSpan}s or the unchanged input.
         */
        public static CharSequence styleLinks(CharSequence source, int linkColor, Drawable linkIcon) {
            if (source instanceof Spannable) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(source);
                int len = source.length();
                for (URLSpan span : ssb.getSpans(0, len, URLSpan.class)) {
                    // Positions are read again for each span because every earlier insert shifts
                    // the text after it by one.
                    int spanStart = ssb.getSpanStart(span);
                    int spanEnd = ssb.getSpanEnd(span);
                    ssb.removeSpan(span);
                    // The link span is set before the space is inserted. Its exclusive end keeps
                    // the inserted space outside the clickable link.
                    ssb.setSpan(new BoldColorUrlSpan(span.getURL(), linkColor), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.insert(spanEnd, " ");
                    // The image span covers exactly the inserted space, so the icon draws in place
                    // of that space.
                    ssb.setSpan(new ImageSpan(linkIcon, DynamicDrawableSpan.ALIGN_BASELINE), spanEnd, spanEnd + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                return ssb;
            }
            return source;
        }

        /** BACKUP way to force add a link color and bold format */
        @Override
        public void setSpan(Object what, int start, int end, int flags) {
            // A BoldColorUrlSpan is itself a URLSpan, so it is wrapped again with the same URL and
            // color.
            if (what instanceof URLSpan) {
                what = new BoldColorUrlSpan(((URLSpan) what).getURL(), linkColor);
            }
            super.setSpan(what, start, end, flags);
        }
    }

    /** URLSpan subclass that overrides updateDrawState() to apply a bold style and custom color. */
    public static class BoldColorUrlSpan extends URLSpan {
        public final int color;

        public BoldColorUrlSpan(String linkUrl, int color) {
            super(linkUrl);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link color and underline. The color set afterwards
            // overrides it, while the underline stays.
            super.updateDrawState(ds);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
            ds.setColor(color);
        }
    }
}
