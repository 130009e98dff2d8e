package atws.activity.melneno;

/**
 * The state of a web app's configure menu as its page is told about it.
 */
public interface MenuConfiguration {

    /**
     * Whether the configure menu covers the page.
     */
    boolean isOpen();
}
