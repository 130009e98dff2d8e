package resources;

import atws.app.R;

/**
 * The app's names for styleable resources; each one is the R member of the same name.
 */
public final class Styleables {

    public static final int[] VerticalTextImageView = R.styleable.VerticalTextImageView;
    public static final int VerticalTextImageView_scrollInset = R.styleable.VerticalTextImageView_scrollInset;
    public static final int VerticalTextImageView_text = R.styleable.VerticalTextImageView_text;
    public static final int VerticalTextImageView_textColor = R.styleable.VerticalTextImageView_textColor;
    public static final int VerticalTextImageView_textSize = R.styleable.VerticalTextImageView_textSize;

    private Styleables() {
    }
}
