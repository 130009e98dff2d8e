/*
 * Static predicates over positions and records that decide which position-related actions apply,
 * such as exercise, exchange, closing and exit strategy. Quantities are handled as strings:
 * isNonZero rejects empty and all-zero forms, and the sign is read from a leading "-".
 * Record-based checks wrap the record in a PositionInfo via positionOf, which exposes only the
 * record's position field. Portfolio positions are wrapped with their secondary quantity and
 * closed flag. findPosition fetches a PositionRecord from the UPortfolio of a given type, either
 * under an account or by item name.
 */
package portfolio;

import account.Account;
import account.AllocationDetailsHolder;

import atws.shared.chart.ChartTraderModel;

import app.contract.select.ContractSelectedParcelable;

import control.ConnectionController;
import control.Record;

import app.contracts.SecType;

import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

import utils.FeaturesHelper;
import utils.Logger2;

public abstract class PositionUtils {

	/**
	 * True when either the main or the secondary quantity is positive. For example, quantity "0"
	 * with alt quantity "5" gives true. A null info gives false.
	 */
	public static boolean hasPositiveQuantity(final PositionInfo info) {
		if (info == null) {
			return false;
		}
		return isPositiveNumber(info.getQuantity()) || isPositiveNumber(info.getAltQuantity());
	}
	                                                      
    /** Only one side of the record's contract is restricted (Record.restrictions() "B" or "S"). */
    public static boolean isOneSided(Record record) {
        String side = record.restrictions();
        return "B".equals(side) || "S".equals(side);
    }

    /** Selling is the restricted side of the record's contract. */
    public static boolean isSellSide(Record record) {
        return "S".equals(record.restrictions());
    }

    /**
     * Checks whether position quantity or secondary quantity not empty and not equal to 0
     */
    public static boolean hasNonZeroQuantity(PositionInfo info) {
        // info must not be null, because it is dereferenced without a check. Each quantity is
        // tested with isNonZero, so "-2" counts.
        return isNonZero(info.getQuantity()) || isNonZero(info.getAltQuantity());
    }

    public static boolean hasNegativeQuantity(PositionInfo info) {
        return isNegative(info.getQuantity()) || isNegative(info.getAltQuantity());
    }

	public static boolean isPositiveNumber(final String value) {
		// Relies on isNonZero first, which also rules out null before startsWith is called. "12"
		// gives true, while "-3" and "0.00" give false.
		return isNonZero(value) && !value.startsWith("-");
	}

	public static boolean isNegative(String value) {
		return isNonZero(value) && value.startsWith("-");
	}

	public static boolean hasQuantity(final PositionInfo info) {
	    if (info == null) {
            return false;
        }
        // Only presence is tested, so "0" counts as having a quantity while null or "" does not.
        return text.StringUtils.isNotEmpty(info.getQuantity()) || text.StringUtils.isNotEmpty(info.getAltQuantity());
    }

    public static boolean isChartEligible(final Record record) {
        return SecType.isStock(SecType.fromCode(record.getSecType())) && isQuoteEnabled(record);
    }

    public static boolean isEligibleRecord(final Record record) {
        // isQuoteEnabled already requires some quantity. hasPositiveQuantity then narrows this to
        // a positive one.
        return SecType.isFundRecord(record) && FeaturesHelper.instance().isEnabled() && isQuoteEnabled(record) && hasPositiveQuantity(positionOf(record));
    }

    public static boolean isQuoteEnabled(final Record record) {
        // The record's quote-enabled value is converted by Logger2.toBoolean with false as the
        // default.
        return Logger2.toBoolean(record.getQuoteEnabled(), false) && hasQuantity(positionOf(record));
    }

    /** A record's position as the quantity checks read it: its position field; none without a record. */
    public static PositionInfo positionOf(final Record record) {
        // The anonymous PositionInfo reads the record on every call rather than copying values.
        // Its alt quantity is always null and it is never closed, so record-based checks depend on
        // the position field alone.
        return record == null ? null : new PositionInfo() {
            @Override public String getType() { return record.getType(); }
            @Override public String getQuantity() { return record.position(); }
            @Override public String getAltQuantity() { return null; }
            @Override public boolean isClosed() { return false; }
        };
    }

    public static boolean isNonZero(final String value) {
        // matches() needs the whole string to fit. "0", "00", "0." and "0.00" count as zero, while
        // "0.5", "-0" and "1" count as non-zero.
        return text.StringUtils.isNotEmpty(value) && !value.matches("[0]+[.]*[0]*");
    }

	public static boolean isOptionsEligible(final PositionInfo info) {
	    if (info == null) {
	        return false;
        }
        final SecType secType = SecType.fromCode(info.getType());
        // All four conditions must hold: options allowed by the subscription manager, position not
        // closed, type OPTIONS or FUTURES_OPTIONS, and a positive main or secondary quantity. A
        // short option position gives false.
        return ConnectionController.getInstance().getSubscriptionManager().isOptionsAllowed() && !info.isClosed() && (secType == SecType.OPTIONS || secType == SecType.FUTURES_OPTIONS) && hasPositiveQuantity(info);
	}

    /** Whether the record's contract is held (a non-zero position), so that it can be closed. */
    public static boolean hasClosablePosition(final Record record) {
        final PositionInfo info = positionOf(record);
        return info != null && hasNonZeroQuantity(info);
    }

    public static boolean isLongPosition(final Record record) {
        return hasPositiveQuantity(positionOf(record));
    }

    /** A short position: the record's position quantity is negative. */
    public static boolean isShort(final Record record) {
        final PositionInfo info = positionOf(record);
        return info != null && hasNegativeQuantity(info);
    }

    /** A held option position that may be exercised (see isOptionsEligible). */
    public static boolean canExercise(final Record record) {
        return isOptionsEligible(positionOf(record));
    }

    /** A held option position of the portfolio that may be exercised (see isOptionsEligible). */
    public static boolean isExercisable(final PositionRecord position) {
        return position != null && isOptionsEligible(new PositionInfo() {
            @Override public String getType() { return position.getType(); }
            @Override public String getQuantity() { return position.getPosition(); }
            @Override public String getAltQuantity() { return position.getAltQuantity(); }
            @Override public boolean isClosed() { return position.isClosed(); }
        });
    }

    /** A long position, which can be exchanged (swapped) for another contract. */
    public static boolean canExchange(final Record record) {
        return isLongPosition(record);
    }

    /** The text has the form of a currency code: three upper-case letters (e.g. USD). */
    public static boolean isCurrency(final String code) {
        // Only the form is checked, not membership in any currency list: "USD" gives true, "usd"
        // and "EURO" give false.
        return code != null && code.matches("[A-Z]{3}");
    }

    public static boolean isExitStrategyAvailable(final Record record) {
        final boolean allowExitStrategy = ConnectionController.getInstance().getSubscriptionManager().isExitStrategyAllowed();
        final boolean contractSupportsChart = ChartTraderModel.supportsChart(record);
        // A null value from the record is treated as unavailable in the final test.
        final Boolean isExitStrategyAvailable = record.isExitStrategyAvailable();

        final Account currentAccount = ConnectionController.getInstance().getCurrentAccount();
        // Requires a current account whose allocation type is anything but GROUP. A missing
        // account gives false.
        final boolean supportedAccountType = currentAccount != null && currentAccount.getAllocationType() != AllocationDetailsHolder.AllocationType.GROUP;
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.log("isExitStrategyAvailable: allowExitStrategy=" + allowExitStrategy + "; contractSupportsChart=" + contractSupportsChart+ "; record.isExitStrategyAvailable=" + isExitStrategyAvailable + "; supportedAccountType=" + supportedAccountType, true);
        }
        // Every input is computed before the log line so it can report all of them. The result is
        // their conjunction.
        return allowExitStrategy && contractSupportsChart && isExitStrategyAvailable != null && isExitStrategyAvailable && supportedAccountType;
    }

	/** Selects particular position. */
	public static PositionRecord findPosition(final ContractSelectedParcelable selected, UPortfolioType type) {

		final UPortfolio portfolio = UPortfolio.forType(type);
		// A missing portfolio for this type is logged as an error and yields null.
		if (portfolio == null) {
			Logger2.err("PositionUtils: cannot get position, Control.instance().uPortfolio() is null!");
			return null;
		}

		final PositionRecord position;
		// The selection's exchange value is read as an account id. When it is non-empty, the
		// position is looked up under that account.
		final String accountId = selected.getExchange();
		if (text.StringUtils.isNotEmpty(accountId)) {
			final PositionRecord rec = portfolio.getPosition(accountId);
			// Sub-positions are keyed by the contract id boxed as an Integer. If the account has
			// no position, the result is null.
			position =  rec != null ? (PositionRecord)rec.getSubPositions().get(Integer.valueOf(selected.getContract().getConid())) : null;
		} else {
			position = portfolio.getPosition(selected.getItemName());
		}
		return position;
	}

    public interface PositionInfo {
		String getType();

		String getQuantity();

		String getAltQuantity();

        boolean isClosed();
    }
}
