/*
 * Named string flags that web app screens carry in lists of option strings, with helpers that add
 * a flag to a list or test whether a list holds one. A few common flags are kept as shared
 * instances.
 */
package atws.shared.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.Logger2;

public class WebAppOption {
    public String getFlag() {
        return flag;
    }

    /**
     * Returns a new list and leaves the input untouched. A null input yields a list holding only
     * this flag, and a flag already present is not added twice.
     */
    public static List addFlag(List list, WebAppOption webAppOption) {
        List<String> arrayList;
        arrayList = new ArrayList();
        if (list != null) {
            arrayList.addAll(list);
        }
        if (!arrayList.contains(webAppOption.getFlag())) {
            arrayList.add(webAppOption.getFlag());
        }
        return arrayList;
    }

    public static boolean hasLongDisclosure(List list) {
        return containsFlag(longDisclosure, list);
    }

    /**
     * Matches by substring, so any entry that contains the flag text counts. Example:
     * "x_long_disclosure" matches long_disclosure. A list that Logger2.isNotEmpty rejects gives
     * false.
     */
    public static final boolean containsFlag(WebAppOption webAppOption, List list) {
        List<String> options;
        Iterator<String> iterator;
        String string;
        boolean containsFlag = false;
        if (Logger2.isNotEmpty(list)) {
            options = list;
            iterator = options.iterator();
            while (iterator.hasNext()) {
                string = iterator.next();
                if (string.contains(webAppOption.flag)) {
                    containsFlag = true;
                    break;
                }
            }
        }
        return containsFlag;
    }

    /**
     * Long disclosure wins: a list holding both long_disclosure and ignore_safe_area returns
     * false.
     */
    public static boolean isIgnoreSafeArea(List list) {
        boolean b = false;
        return hasLongDisclosure(list) ? b : containsFlag(ignoreSafeArea, list);
    }

    public static boolean lacksLongDisclosure(List list) {
        return !hasLongDisclosure(list);
    }

    public final String flag;

    public static final WebAppOption longDisclosure = new WebAppOption("long_disclosure");
    public static final WebAppOption ignoreSafeArea = new WebAppOption("ignore_safe_area");
    public static final WebAppOption highlightNavItem = new WebAppOption("highlight_nav_item");
    public static final WebAppOption hideToolbar = new WebAppOption("hide_toolbar");

    public WebAppOption(String flag) {
        this.flag = flag;
    }
}
