/*
 * Names the two quote page kinds and maps each one to the string code used when it is written out
 * and read back.
 */
package atws.shared.activity.quotes;

import text.StringUtils;

public enum QuotePageType {
  WATCHLIST("watchlist"),
  SCANNER("scanner");

  private final String m_pageTypeCode;

  QuotePageType(String pageTypeCode) {
    m_pageTypeCode = pageTypeCode;
  }

  public static QuotePageType findByCode(String pageTypeCode) {
    // Null or empty input returns null, as does an unknown code, so callers must handle null; a
    // code of "scanner" returns SCANNER.
    if (StringUtils.isEmpty(pageTypeCode)) {
      return null;
    }
    for (QuotePageType qt : QuotePageType.values()) {
      if (StringUtils.isEqual(qt.m_pageTypeCode, pageTypeCode)) {
        return qt;
      }
    }
    return null;
  }

  public String toStream() {
    return m_pageTypeCode;
  }

  @Override
  public String toString() {
    return toStream();
  }
}
