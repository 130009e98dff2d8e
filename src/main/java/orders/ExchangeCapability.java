package orders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import text.DelimitedTokenizer;
import text.StringUtils;

import utils.Logger2;
import utils.ObjectFilter;
import utils.StringList;

/**
 * Parses "NAME/tok,tok". The text before the first '/' names the TIF, tokens "o" and "a" go to
 * capabilities, and known order-type codes go to orderTypes. Example: "NAME/o,a" gives
 * capabilities [o, a] and no order types. Ordering is by priority but equality by exchange, so
 * compareTo can return 0 for unequal objects.
 */
public class ExchangeCapability implements Comparable {

  public static final ObjectFilter orderTokenFilter = new ObjectFilter() {
    @Override
    public boolean accept(Object obj) {
      return StringUtils.objectsEqual(obj, "o");
    }
  };

  public static final ObjectFilter accountTokenFilter = new ObjectFilter() {
    @Override
    public boolean accept(Object obj) {
      return StringUtils.objectsEqual(obj, "a");
    }
  };

  /**
   * Ascending by priority, the same order as compareTo.
   */
  public final static Comparator priorityOrder = new Comparator() {
    /**
     * Compare the priority of two capabilities
     * @param o1 object to compare
     * @param o2 object to compare
     * @return 0 when there is no difference in priority
     */
    public int comparePriority(ExchangeCapability o1, ExchangeCapability o2) {
      return o1.compareByPriority(o2);
    }

    @Override
    public int compare(Object o, Object o1) {
      return comparePriority((ExchangeCapability) o, (ExchangeCapability) o1);
    }
  };

  public final StringList capabilities = new StringList();

  public final List orderTypes = new ArrayList();
  
  public final TimeInForce exchange;

  public int priority = -1;
  
  /**
   * Parse it's string input into the easier format to evaluate, that of objects and strings
   * @param exchangeCapabilities string representation of input capabilities
   * @param presetPriority priority of this capability
   */
  public ExchangeCapability(final String exchangeCapabilities, final int presetPriority) {
    this(exchangeCapabilities, presetPriority, false);
  }

  public ExchangeCapability(final String exchangeCapabilities, final int presetPriority, boolean ignoreDynamicExchanges) {
    // Only the first '/' splits; any later '/' stays inside the token text.
    final int startIx = exchangeCapabilities.indexOf('/');
    final String exchName = (startIx == -1) ? exchangeCapabilities : exchangeCapabilities.substring(0, startIx);

    exchange = TimeInForce.fromCode(exchName, ignoreDynamicExchanges);
    priority = presetPriority;

    final DelimitedTokenizer capaStr = (startIx == -1) ? null : new DelimitedTokenizer(exchangeCapabilities.substring(startIx + 1), ",");
    if (capaStr != null) {
      while (capaStr.hasMoreTokens()) {
        final String rawStr = capaStr.nextToken();
        if (StringUtils.stringsEqual(rawStr, "o")) {
          capabilities.add("o");
        } else if (StringUtils.stringsEqual(rawStr, "a")) {
          capabilities.add("a");
        } else {
          // Tokens that are neither "o", "a" nor a known order-type code are logged and dropped.
          final OrderTypeToken typeToken = OrderTypeToken.findByCode(rawStr);
          if (!OrderTypeToken.isEmptyType(typeToken)) {
            orderTypes.add(typeToken);
          } else {
            Logger2.error("Unknown TIFs specific capability token '" + rawStr + "' in " + exchangeCapabilities);
          }
        }
      }
    }

  }

  /**
   * New object for the NONE TIF with priority -1
   */
  public static ExchangeCapability createDefault() {
    return new ExchangeCapability(TimeInForce.NONE.getCode(), -1);
  }
  
  /**
   * Determine whether this instance is the default None TIF.
   * @param capability object describing TIF's
   * @return true in the case of the default object
   */
  public static boolean isDefault(final ExchangeCapability capability) {
    return capability != null && StringUtils.objectsEqual(capability.getExchange(), TimeInForce.NONE);
  }

  /**
   * Determine if the exchange code is a well known exchange
   * @param exchangeCapabilities capability string
   * @return true if the exchange code correlates to one of the {@link TimeInForce} objects
   */
  public static boolean isSupportedExchange(String exchangeCapabilities) {
    if (StringUtils.isEmpty(exchangeCapabilities))
      return false;

    // Same split rule as the constructor, so both read the same exchange name.
    final int startIx = exchangeCapabilities.indexOf('/');
    exchangeCapabilities = startIx != -1 ? exchangeCapabilities.substring(0, startIx) : exchangeCapabilities;

    return TimeInForce.isKnown(exchangeCapabilities);
  }

  public int compareByPriority(ExchangeCapability other) {
    // Integer.compare avoids the overflow a subtraction could give with extreme priorities.
    return Integer.compare(priority, other.getPriority());
  }

  /**
   * Compares by priority
   * @param obj comparator parameter
   * @return ordinal difference
   */
  @Override
  public int compareTo(Object obj) {
    return compareByPriority((ExchangeCapability) obj);
  }

  /**
   * This capability has on of many objects that enable order functionality
   * @return true if so
   */
  public boolean hasOrderCapability() {
    return capabilities.findIndex(orderTokenFilter) >= 0;
  }

  /**
   * Equality is based on the exchange only
   * @param o object to compare
   * @return logical equality
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final ExchangeCapability that = (ExchangeCapability) o;
    return StringUtils.objectsEqual(exchange, that.getExchange());
  }

  @Override
  public int hashCode() {
    return exchange != null ? exchange.hashCode() : 0;
  }

  /**
   * This capability has on of many objects that enable account functionality
   * @return true if so
   */
  public boolean hasAccountCapability() {
    return capabilities.findIndex(accountTokenFilter) >= 0;
  }

  public int getPriority() {
    return priority;
  }

  /**
   * Parsed list of {@link OrderTypeToken} objects
   * @return non null list (maybe empty.)
   */
  public List getOrderTypes() {
    return orderTypes;
  }

  /**
   *
   * @return The TIF object supporting the capability of this instance
   */
  public TimeInForce getExchange() {
    return exchange;
  }

  @Override
  public String toString() {
    final StringBuilder str = new StringBuilder();

    str.append(exchange).append(";");
    if (capabilities.size() > 0) {
      str.append("capabilities=").append(capabilities.toString()).append(",");
    }
    if (orderTypes.size() > 0) {
      str.append("order types=").append(orderTypes.toString()).append(",");
    }

    return str.toString();
  }
}
