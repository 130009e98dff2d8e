package fenlemex;

import atws.shared.activity.quotes.QuotePageType;

import java.util.List;

import app.contracts.ConidExchange;

import text.StringUtils;

public interface CloudQuote {

	void setSymbol( String symbol );

	QuotePageType getPageType();

	List getChildren();

	void setDescription( String descr );

	String getDescription();

	boolean isActive();

	String getSymbol();

	String getExchange();

	List getAllItems();

	String getName();

	/** The contracts of the page's rows (its children). */
	@SuppressWarnings("unchecked")
	default List<ConidExchange> conids() {
		return getChildren();
	}

	default String displayName() {
		return getDisplayName();
	}

	default String name() {
		return getName();
	}

	/** The watchlist's id in cloud storage; a page that is no stored watchlist has none. */
	default String getId() {
		return null;
	}

	/**
	 * Uses the symbol when StringUtils.isNotEmpty accepts it, otherwise falls back to the name.
	 */
	default String getDisplayName() {
		String symbol = getSymbol();
		return !StringUtils.isNotEmpty( symbol ) ? getName() : symbol;
	}
}
