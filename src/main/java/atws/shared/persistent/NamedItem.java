/*
 * Key-and-label entry that can be selected and carry a value; getDisplayName shows "label: value"
 * only when selected with a non-empty value.
 */
package atws.shared.persistent;

import text.StringUtils;

abstract public class NamedItem
{

    public String key;

    public String label;
    public boolean selected;

    public String value;

    public NamedItem(String key, String label, boolean selected)
    {
        this.key = key;
        this.label = label;
        this.selected = selected;
        // Unselected items start with the key as their value; selected ones start with null until
        // setValue is called.
        if (!selected) {
            value = key;
        }
    }

    public String getKey()
    {
        return key;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public String getDisplayName()
    {
        if (selected && StringUtils.isNotEmpty(value)) {
            return label + ": " + value;
        } else {
            return label;
        }
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
