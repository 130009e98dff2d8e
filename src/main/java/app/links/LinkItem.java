/*
 * Represents one link supplied by the server: a web URL (type 0) or a phone entry (type 1),
 * grouped by subType, with a properties string whose letters turn on behaviour such as URL session
 * encryption ("S") and bulletin handling ("A"). Items built by the constructors carry a label,
 * while ofKey builds a placeholder that holds only a subType and a key. equals and hashCode look
 * at type, text, url, subType and properties but not at label or key, which lets
 * LinksRequestCommand skip duplicate rows and use copyFrom to refresh an item it found by label.
 */
package app.links;

import text.StringUtils;

import utils.ObjectFilter;
import utils.SessionCrypto;
import utils.Strings;

import app.resources2.ResourceStrings;

import resources.StringIds;

public class LinkItem {
	/**
	 * Accepts only LinkItem instances whose isBulletinsLink holds; the instanceof check rejects
	 * any other object, null included.
	 */
	public static final ObjectFilter BULLETIN_FILTER = new ObjectFilter() {
		@Override
		public boolean accept(Object o) {
			return o instanceof LinkItem && ((LinkItem) o).isBulletinsLink();
		}
	};


	/**
	 * Set only by ofKey and stays null on items built by the constructors, so hasKey tells
	 * placeholders apart from real links.
	 */
	public String key;
	public final String label;
	public String text;
	public String url;
	public String properties;
	public int type;
	public String subType;


	public LinkItem(String label, String text, String url, String subType) {
		this(label, text, url, "E", subType);
	}

	public LinkItem(String label, String text, String url, String properties, String subType) {
		this(label, text, url, properties, 0, subType);
	}

	public LinkItem(String label, String text, String url, String properties, int type, String subType) {
		// A label with no text falls back to the URL, so a row with label null and url "tel:123"
		// gets the label "tel:123".
		this.label = !StringUtils.hasText(label) ? url : label;
		// Phone entries get the localized phone suffix appended in parentheses, so text "Support"
		// becomes "Support (" + suffix + ")". This happens only once, at construction, and
		// copyFrom later copies the already suffixed text.
		this.text = (type == 1)
				? Strings.concat(text, " (", ResourceStrings.getString(StringIds.PHONE_SUFFIX), ")")
				: text;

		this.url = url;
		this.properties = properties;
		this.type = type;
		this.subType = subType;
	}

	public static LinkItem ofKey(String subType, String key) {
		LinkItem linkItem = new LinkItem(null, null, null, null, 0, subType);
		linkItem.key = key;
		return linkItem;
	}

	public static LinkItem phone(String label, String text, String url, String subtype) {
		return new LinkItem(label, text, url, "E", 1, subtype);
	}

	public static LinkItem webUrl(String label, String text, String url, String subtype) {
		return new LinkItem(label, text, url, "E", 0, subtype);
	}

	public String getUrl() {
		return url;
	}

	public String getKey() {
		return this.key;
	}

	public String getText() {
		return this.text;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LinkItem linkItem = (LinkItem) o;

		if (type != linkItem.type) return false;
		if (!StringUtils.isEqual(text, linkItem.text)) return false;
		if (!StringUtils.isEqual(url, linkItem.url)) return false;
		if (!StringUtils.isEqual(subType, linkItem.subType)) return false;
		return StringUtils.isEqual(properties, linkItem.properties);
	}

	public String getLabel() {
		return label;
	}

	public boolean hasPropertyA() {
		return StringUtils.isNotEmpty(properties) && properties.indexOf("A") >= 0;
	}

	public boolean isAvailable( ) {
		// The resolved URL is what gets compared, so for items with property "S" the encrypted
		// form is tested against "UNAVAILABLE".
		return !StringUtils.isEqual(getResolvedUrl(), "UNAVAILABLE");
	}

	/** The server's explanation of a link marked UNAVAILABLE (its text), else null. */
	public String getError() {
		return isAvailable() ? null : text;
	}

	@Override
	public int hashCode() {
		// Null fields use their own seeds (17, 13, 11) instead of 0, and label and key are left
		// out to match equals.
		int result = text != null ? text.hashCode() : 17;
		result = 31 * result + (this.url != null ? this.url.hashCode() : 13);
		result = 31 * result + (this.properties != null ? this.properties.hashCode() : 11);
		result = 31 * result + this.type;
		result = 31 * result + this.subType.hashCode();
		return result;
	}

	public boolean hasKey() {
		return StringUtils.isNotEmpty(key);
	}

	public boolean isPhone() {
		return this.type == 1;
	}

	public boolean isBlankKey() {
		return StringUtils.isEmpty(key);
	}

	public boolean isUrl() {
		return this.type == 0;
	}

	public boolean isBulletinsLink() {
		return hasPropertyA() && StringUtils.isNotEmpty(url) && url.equalsIgnoreCase("mobiletws://showBulletins");
	}

	public boolean hasPropertyW() {
		return StringUtils.isNotEmpty(properties) && properties.contains("W");
	}

	public String getSubType() {
		return subType;
	}

	/**
	 * Copies every field that equals looks at but leaves label (final) and key alone, so an item
	 * matched by label keeps its identity and its place in its list.
	 */
	public void copyFrom(LinkItem linkItem) {
		this.type = linkItem.type;
		this.text = linkItem.text;
		this.url = linkItem.url;
		this.subType = linkItem.subType;
		this.properties = linkItem.properties;
	}

	/**
	 * Property letter "S" sends the URL through SessionCrypto.encryptSession; otherwise the raw
	 * URL is returned.
	 */
	public String getResolvedUrl() {
		return (StringUtils.isNotEmpty(properties) && properties.contains("S"))
				? SessionCrypto.encryptSession(url)
				: url;
	}

	@Override
	public String toString() {
		return text + " " + url + (isUrl() ? " (url)" : isPhone() ? " (phone)" : "") + (StringUtils.isNotEmpty(properties) ? " properties:" + properties : "") + " subType = " + subType;
	}
}
