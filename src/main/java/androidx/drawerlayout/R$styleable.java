/*
 * Holds styleable resource constants: attribute id arrays for several styleables, plus one index
 * constant.
 */
package androidx.drawerlayout;

public abstract class R$styleable
{
    public static final int DrawerLayout_elevation;
    public static final int[] ColorStateListItem;
    public static final int[] DrawerLayout;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;

    static
    {
        // An index into the DrawerLayout array; 0 selects its only entry.
        DrawerLayout_elevation = 0;
        // Each array lists attribute resource ids for one styleable, and the order of the entries
        // fixes each attribute's index.
        ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968636, 2130969556};
        DrawerLayout = new int[]{2130969151};
        FontFamily = new int[]{2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291};
        FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969283, 2130969292, 2130969293,
                2130969294, 2130970314};
        GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        GradientColorItem = new int[]{16843173, 16844052};
    }
}
