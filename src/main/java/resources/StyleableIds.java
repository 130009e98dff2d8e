package resources;

import atws.app.R;

/**
 * The app's names for styleable resources; each one is the R member of the same name.
 */
public final class StyleableIds {

    public static final int[] ImpactLegsView = R.styleable.ImpactLegsView;
    public static final int ImpactLegsView_drawConnectors = R.styleable.ImpactLegsView_drawConnectors;
    public static final int ImpactLegsView_rowLayout = R.styleable.ImpactLegsView_rowLayout;
    public static final int ImpactLegsView_showSideLabel = R.styleable.ImpactLegsView_showSideLabel;
    public static final int ImpactLegsView_updateTexts = R.styleable.ImpactLegsView_updateTexts;

    private StyleableIds() {
    }
}
