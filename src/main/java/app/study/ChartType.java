/*
 * Named chart-type constants that register themselves by name in a shared table, so forName can
 * turn a stored name back into the same instance. isBarFamilyName tests a name against BAR, CANDLE
 * and ZBAR, while PRIMARY_TYPES groups LINE, BAR and CANDLE.
 */
package app.study;

import resources.AppStrings;
import text.StringUtils;

import java.util.Hashtable;

public class ChartType {
	public final String name;
	public final String label;
	/**
	 * Declared before the constants so the table exists when their constructors call put.
	 */
	public static final Hashtable	registry = new Hashtable();
	public static final ChartType LINE = new ChartType("LINE", AppStrings.getString(AppStrings.CHART_LINE));
	public static final ChartType BAR = new ChartType("BAR", AppStrings.getString(AppStrings.CHART_BAR));
	public static final ChartType CANDLE = new ChartType("CANDLE", AppStrings.getString(AppStrings.CHART_CANDLE));
	public static final ChartType ZBAR = new ChartType("ZBAR", "");
	public static ChartType[] PRIMARY_TYPES = new ChartType[] {
		ChartType.LINE, ChartType.BAR, ChartType.CANDLE
	};
	public static ChartType[] BAR_FAMILY = new ChartType[] {
		ChartType.BAR, ChartType.CANDLE, ChartType.ZBAR
	};

	public ChartType(String name, String label) {
		this.label = label;
		this.name = name;
		// A later type with the same name replaces the earlier entry in the table.
		registry.put(name, this);
	}

	public static ChartType forName(String fieldName)
	{
		// Null or empty names, and names never registered, both give null.
		return StringUtils.isEmpty(fieldName) ? null : (ChartType)registry.get(fieldName);
	}

	public static boolean isBarFamily(ChartType value)
	{
		// value must be non-null, since its name is read directly.
		return isBarFamilyName(value.getName());
	}

	public static boolean isBarFamilyName(String name)
	{
		ChartType[] familyTypes = BAR_FAMILY;
		boolean match = false;
        for (ChartType familyType : familyTypes) {
            // Matching is by exact, case-sensitive name.
            if (!familyType.getName().equals(name)) continue;
            match = true;
            break;
        }
		return match;
	}

	public String getLabel()
	{
		return label;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return (new StringBuilder()).append("ChartType[").append(name).append("]").toString();
	}

}
