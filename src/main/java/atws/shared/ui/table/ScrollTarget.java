package atws.shared.ui.table;

/**
 * Scrolling functionality as an optional extension to UiHost.
 * Use no-op as default implementation
 */
public interface ScrollTarget {

    void scrollTo(int position);

    /**
     * Shared no-op instance. FixedColumnTableModelAdapter.select compares against it by identity,
     * so a separate empty implementation would not skip the UI post.
     */
    ScrollTarget NO_OP = new ScrollTarget() {
        @Override
        public void scrollTo(int position) {
        }
    };


}
