package androidx.drawerlayout;

/**
 * Attribute id constant of the drawer layout's default style, which DrawerLayout reads beside R$dimen and
 * R$styleable; it has no fixed id, so it is the app's own (aapt gives it with the library's res).
 */
public abstract class R$attr
{
    public static final int drawerLayoutStyle = atws.app.R.attr.drawerLayoutStyle;
}
