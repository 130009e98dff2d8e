/*
 * Parses a screener metadata JSON document into categories of scanners and sectors of industries,
 * and interns shared pieces so each distinct name, code or id maps to a single object. The
 * constructor reads the categories first and the sectors second. Sector, Category, MoreSectors and
 * Scanner are inner (non-static) classes, so their constructors reach the interning maps through
 * ScreenerMetadata.this. Those maps are filled as a side effect of parsing and stay modifiable
 * afterwards, while the category and sector lists are read-only. A missing required key raises
 * JSONException and aborts the whole parse.
 */
package yb;

import column.WebAppColumnsDescriptorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenerMetadata {
	/**
	 * Interning maps, filled through computeIfAbsent by the get methods. Industries, selectors and
	 * locations are keyed by name, columns and display filters by id, and filters by code. Field
	 * initializers run before the constructor body, so the maps already exist when nested parsing
	 * needs them.
	 */
	public final Map<String, Industry> industriesByName = new HashMap<>();
	public final Map<String, Selector> selectorsByName = new HashMap<>();
	public final Map<String, Location> locationsByName = new HashMap<>();
	public final Map<Integer, Column> columnsById = new HashMap<>();
	public final Map<String, Filter2> filtersByCode = new HashMap<>();
	public final Map<String, DisplayFilter> displayFiltersById = new HashMap<>();


	public final List<Category> categories;
	public final List<Sector> sectors;
	public final String sectorFilterCode;

	public ScreenerMetadata(JSONObject data) throws JSONException {

		List<Category> categories = new ArrayList<>();
		// "categories", "sectors" and "sector_filter_code" are required; getJSONArray and
		// getString throw JSONException when one is missing or has the wrong type.
		JSONArray categoriesJson = data.getJSONArray("categories");
		for (int i = 0; i < categoriesJson.length(); i++) {
			JSONObject category = categoriesJson.getJSONObject(i);
			categories.add(new Category(category));
		}
		this.categories = Collections.unmodifiableList(categories);

		List<Sector> sectors = new ArrayList<>();
		JSONArray sectorsJson = data.getJSONArray("sectors");
		for (int i = 0; i < sectorsJson.length(); i++) {
			JSONObject sector = sectorsJson.getJSONObject(i);
			sectors.add(new Sector(sector));
		}
		this.sectors = Collections.unmodifiableList(sectors);
		this.sectorFilterCode = data.getString("sector_filter_code");
	}

	public final Filter2 getFilter(JSONObject json) throws JSONException {
		String code = json.getString("code");
		String value = json.getString("value");
		// The first value seen for a code wins: after {code c, value 1}, a later {code c, value 2}
		// still returns the Filter2 holding 1. Both keys are read before the lookup, so a missing
		// value throws even when the code is already cached.
		return filtersByCode.computeIfAbsent(code, k -> new Filter2(code, value));
	}

	public final DisplayFilter getDisplayFilter(JSONObject json) throws JSONException {
		String id = json.getString("id");
		return displayFiltersById.computeIfAbsent(id, k -> new DisplayFilter(id));
	}

	public final Industry getIndustry(JSONObject json) throws JSONException {
		String name = json.getString("name");
		String value = json.getString("value");
		// Keyed by name only, although Industry.equals also compares value, so a second industry
		// with the same name but another value gets the first instance.
		return industriesByName.computeIfAbsent(name, k -> new Industry(name, value));
	}

	public final Selector getSelector(String name) {
		return selectorsByName.computeIfAbsent(name, k -> new Selector(name));
	}

	public final Location getLocation(String name) {
		return locationsByName.computeIfAbsent(name, k -> new Location(name));
	}

	public final Column getColumn(JSONObject json) throws JSONException {
		int id = json.getInt("id");
		// The optional fields are read only on the first call for an id, and later JSON for the
		// same id is ignored. Missing fields come back as org.json defaults: empty string, false
		// and 0.
		return columnsById.computeIfAbsent(id, k -> {
			WebAppColumnsDescriptorWrapper.ColumnDescriptor type = WebAppColumnsDescriptorWrapper.getDescriptor(id);

			String ascScanner = json.optString("scanner_asc");
			String descScanner = json.optString("scanner_desc");
			Boolean useAsc = json.optBoolean("use_asc");
			String factor = json.optString("factor");
			Integer factorWeight = json.optInt("factor_weight");

			return new Column(id, type, ascScanner, descScanner, useAsc, factor, factorWeight);
		});
	}

	/**
	 * The static parse helpers only delegate to the instance getters of the given metadata.
	 */
	public static Industry parseIndustry(ScreenerMetadata screenerMetadata, JSONObject industryO) throws JSONException {
		return screenerMetadata.getIndustry(industryO);
	}

	/**
	 * Rejects a null name or value at construction, so equals and hashCode can dereference both
	 * without checks.
	 */
	public static class Industry {
		public final String name;
		public final String value;

		public Industry(String name, String value) {
			this.name = Objects.requireNonNull(name);
			this.value = Objects.requireNonNull(value);
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o != null && this.getClass() == o.getClass()) {
				Industry industry = (Industry) o;
				return !this.name.equals(industry.name) ? false : this.value.equals(industry.value);
			} else {
				return false;
			}
		}

		public int hashCode() {
			return Objects.hash(new Object[]{this.name, this.value});
		}
	}

	/**
	 * Built from one element of "sectors". Its "industries" array is optional, and when it is
	 * absent the list stays empty; unlike the top-level lists, this list stays modifiable.
	 */
	public class Sector {
		public final String name;
		public final String value;
		public final List<Industry> industries;

		public Sector(JSONObject json) throws JSONException {
			this.name = json.getString("name");
			this.value = json.getString("value");
			this.industries = new ArrayList<>();
			JSONArray industries = json.optJSONArray("industries");
			if (industries != null) {
				for (int i = 0; i < industries.length(); i++) {
					JSONObject industryO = industries.getJSONObject(i);
					this.industries.add(parseIndustry(ScreenerMetadata.this, industryO));
				}
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Sector sector = (Sector) o;
			// Industries are compared element by element, in order, with Industry.equals.
			return name.equals(sector.name) &&
					value.equals(sector.value) &&
					industries.equals(sector.industries);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, value, industries);
		}
	}

	public static Selector parseSelector(ScreenerMetadata screenerMetadata, String selector) {
		return screenerMetadata.getSelector(selector);
	}

	public static Location parseLocation(ScreenerMetadata screenerMetadata, String location) {
		return screenerMetadata.getLocation(location);
	}

	public static Column parseColumn(ScreenerMetadata screenerMetadata, JSONObject column) throws JSONException {
		return screenerMetadata.getColumn(column);
	}

	public static Filter2 parseFilter(ScreenerMetadata screenerMetadata, JSONObject filter) throws JSONException {
		return screenerMetadata.getFilter(filter);
	}

	public static DisplayFilter parseDisplayFilter(ScreenerMetadata screenerMetadata, JSONObject displayFilter) throws JSONException {
		return screenerMetadata.getDisplayFilter(displayFilter);
	}

	/**
	 * Each element of "scanners" must hold everything MoreSectors reads plus a name, while
	 * "more_sectors" is optional and left null when absent.
	 */
	public class Category {
		public final String name;
		public final List<Scanner> scanners = new ArrayList<>();
		public final MoreSectors moreSectors;

		public Category(JSONObject json) throws JSONException {
			this.name = json.getString("name");

			JSONArray scanners = json.getJSONArray("scanners");
			for (int i = 0; i < scanners.length(); i++) {
				JSONObject scanner = scanners.getJSONObject(i);
				this.scanners.add(new Scanner(scanner));
			}

			JSONObject moreSectors = json.optJSONObject("more_sectors");
			this.moreSectors = moreSectors != null ? new MoreSectors(moreSectors) : null;
		}

		public class MoreSectors {
			public final Selector selector;
			public final List<Location> locations;
			public final List<Column> columns;
			public final List<Filter2> filters;
			public final List<DisplayFilter> displayFilters;
			public final Boolean hasFactors;

			/**
			 * Needs "selector" plus the arrays "locations", "columns", "filters" and
			 * "display_filters". Each entry is resolved through the interning getters, so two
			 * scanners that list the same column id share one Column object.
			 */
			public MoreSectors(JSONObject json) throws JSONException {

				String selector = json.getString("selector");
				this.selector = parseSelector(ScreenerMetadata.this, selector);

				List<Location> locations = new ArrayList<>();
				JSONArray locationsJson = json.getJSONArray("locations");
				for (int i = 0; i < locationsJson.length(); i++) {
					String location = locationsJson.getString(i);
					locations.add(parseLocation(ScreenerMetadata.this, location));
				}
				this.locations = Collections.unmodifiableList(locations);

				List<Column> columns = new ArrayList<>();
				JSONArray columnsJson = json.getJSONArray("columns");
				for (int i = 0; i < columnsJson.length(); i++) {
					JSONObject column = columnsJson.getJSONObject(i);
					columns.add(parseColumn(ScreenerMetadata.this, column));
				}
				this.columns = Collections.unmodifiableList(columns);

				List<Filter2> filters = new ArrayList<>();
				JSONArray filtersJson = json.getJSONArray("filters");
				for (int i = 0; i < filtersJson.length(); i++) {
					JSONObject filter = filtersJson.getJSONObject(i);
					filters.add(parseFilter(ScreenerMetadata.this, filter));
				}
				this.filters = Collections.unmodifiableList(filters);

				List<DisplayFilter> displayFilters = new ArrayList<>();
				JSONArray displayFiltersJson = json.getJSONArray("display_filters");
				for (int i = 0; i < displayFiltersJson.length(); i++) {
					JSONObject displayFilter = displayFiltersJson.getJSONObject(i);
					displayFilters.add(parseDisplayFilter(ScreenerMetadata.this, displayFilter));
				}
				this.displayFilters = Collections.unmodifiableList(displayFilters);

				// A missing "has_factors" yields false, never null, because optBoolean returns a
				// primitive default that is then boxed.
				this.hasFactors = json.optBoolean("has_factors");
			}
		}

		public class Scanner extends MoreSectors {
			public final String name;

			public Scanner(JSONObject json) throws JSONException {
				// super has to run first, so the shared fields are parsed before the scanner's own
				// "name" is read, and a scanner lacking a name fails only after that work.
				super(json);
				this.name = json.getString("name");
			}
		}
	}

	/**
	 * Filter2, DisplayFilter and Column define no equals, so they compare by identity; interning
	 * makes that the same as comparing by key within one metadata object.
	 */
	public static class Filter2 {
		public final String code;
		public final String value;

		public Filter2(String code, String value) {
			this.code = code;
			this.value = value;
		}
	}

	public static class DisplayFilter {
		public final String id;

		public DisplayFilter(String id) {
			this.id = id;
		}
	}

	public static class Column {
		public final int id;
		public final WebAppColumnsDescriptorWrapper.ColumnDescriptor type;
		public final String ascScanner;
		public final String descScanner;
		public final Boolean useAsc;
		public final String factor;
		public final Integer factorWeight;

		public Column(int id, WebAppColumnsDescriptorWrapper.ColumnDescriptor type, String ascScanner, String descScanner, Boolean useAsc, String factor, Integer factorWeight) {
			this.id = id;
			this.type = type;
			this.ascScanner = ascScanner;
			this.descScanner = descScanner;
			this.useAsc = useAsc;
			this.factor = factor;
			this.factorWeight = factorWeight;
		}
	}

	public static class Location {
		public final String name;

		public Location(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Location location = (Location) o;
			return name.equals(location.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name);
		}
	}

	public static class Selector {
		public final String name;

		public Selector(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Selector location = (Selector) o;
			return name.equals(location.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name);
		}
	}

	/**
	 * equals and hashCode cover both flags, which lets ScreenersManager use an instance as its
	 * cache key.
	 */
	public static class ScreenerOptions {
		public final boolean includeBonds;
		public final boolean includeOptions;

		public ScreenerOptions(boolean includeBonds, boolean includeOptions) {
			this.includeBonds = includeBonds;
			this.includeOptions = includeOptions;
		}

		public Map toParams() {
			// Flags are sent as text, so (true, false) becomes includeBonds="true" and
			// includeOptions="false".
			return QueryParams.of("includeBonds", Boolean.toString(this.includeBonds), "includeOptions", Boolean.toString(this.includeOptions));
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o != null && this.getClass() == o.getClass()) {
				ScreenerOptions that = (ScreenerOptions) o;
				return this.includeBonds != that.includeBonds ? false : this.includeOptions == that.includeOptions;
			} else {
				return false;
			}
		}

		public int hashCode() {
			return Objects.hash(new Object[]{this.includeBonds, this.includeOptions});
		}
	}
}
