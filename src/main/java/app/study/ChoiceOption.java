/*
 * Holds a named option with a raw list of values plus default and selected indexes into it;
 * nothing checks that either index lies within the list, and values stays null until assigned
 * directly.
 */
package app.study;

import java.util.List;

public class ChoiceOption {
    public String name;
    public int defaultIndex;
    public int selectedIndex;
    public List values;

    public ChoiceOption(String name) {
        this.name = name;
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public void setDefaultIndex(int defaultIndex) {
        this.defaultIndex = defaultIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getName() {
        return name;
    }

    public List getValues() {
        return values;
    }
}
