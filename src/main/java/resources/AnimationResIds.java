package resources;

import atws.app.R;

/**
 * The app's names for animation resources; each one is the R member of the same name.
 */
public final class AnimationResIds {

    public static final int slide_in_left = R.anim.slide_in_left;
    public static final int slide_in_next = R.anim.slide_in_next;
    public static final int slide_in_previous = R.anim.slide_in_previous;
    public static final int slide_in_right = R.anim.slide_in_right;
    public static final int slide_out_left = R.anim.slide_out_left;
    public static final int slide_out_next = R.anim.slide_out_next;
    public static final int slide_out_previous = R.anim.slide_out_previous;
    public static final int slide_out_right = R.anim.slide_out_right;
    public static final int splashAnimation = R.anim.splashAnimation;

    private AnimationResIds() {
    }
}
