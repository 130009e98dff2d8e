package atws.shared.ui.table;

/**
 * A parent that remembers the width measure spec of its last measure pass, so its children can size
 * themselves as a part of it.
 */
public interface MeasureSpecSource {
    int getWidthSpec();
}
