/*
 * Persistable record of whether data is allowed for one security type and exchange pair, kept in
 * MessageHolder fields 1 (sec type), 2 (exchange) and 3 (allowed) so that encode and the string
 * constructor round-trip it.
 */
package atws.shared.persistent;

import encoding.MessageHolder;

public class DataAvailabilityItem
{
    /**
     * Shared placeholder with empty sec type and exchange and allowed set to true.
     */
    public static DataAvailabilityItem EMPTY = new DataAvailabilityItem("", "", true);
    public final MessageHolder message;

    public DataAvailabilityItem(String secType, String exchange, boolean allowed)
    {
        message = new MessageHolder();
        setSecType(secType);
        setExchange(exchange);
        setAllowed(allowed);
    }

    public DataAvailabilityItem(String serialized)
    {
        // Used when decoding: the three fields are read from serialized in the layout that encode
        // writes.
        message = new MessageHolder(serialized);
    }

    public void setAllowed(boolean value)
    {
        message.setBoolean(3, value);
    }

    public boolean isAllowed()
    {
        return message.getBoolean(3);
    }

    public String encode()
    {
        return message.serialize();
    }

    public String getExchange()
    {
        return message.getString(2);
    }

    public void setExchange(String exchange)
    {
        message.setString(2, exchange);
    }

    public String describe()
    {
        return "[secType=" + getSecType() + ", exchange=" + getExchange() + ", allowed=" + isAllowed() + "]";
    }

    public String getSecType()
    {
        return message.getString(1);
    }

    public void setSecType(String secType)
    {
        message.setString(1, secType);
    }

    @Override public String toString()
    {
        return "DataAvailabilityPersistentItem" + describe();
    }
}
