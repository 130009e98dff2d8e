/*
 * Keeps a list of DataAvailabilityItem records and stores them as one string, joining the items'
 * encodings with the MessageHolder separator doubled. decode rebuilds the list from that string,
 * and findBySecTypeAndExchange looks items up in it.
 */
package atws.shared.persistent;

import encoding.Encodable;
import encoding.MessageHolder;
import encoding.PersistentItem;

import java.util.Collection;
import java.util.Vector;

import text.DelimitedTokenizer;
import text.StringUtils;

public class DataAvailabilityStorage implements PersistentItem, Encodable
{
    public static final String separator = utils.StringUtils.concat(MessageHolder.SEPARATOR, MessageHolder.SEPARATOR);
    public final Vector items = new Vector();

    @Override
    public String serialize()
    {
        // result starts as null, so an empty list serializes to null rather than an empty string;
        // the first item is added without a leading separator.
        String result = null;
        for (int i = 0; i < items.size(); i++) {
            if (result == null) {
                result = ((DataAvailabilityItem) items.elementAt(i)).encode();
            } else {
                result = utils.StringUtils.concat(result, separator,
                        ((DataAvailabilityItem) items.elementAt(i)).encode());
            }
        }
        return result;
    }

    public void add(DataAvailabilityItem persistentItem)
    {
        items.addElement(persistentItem);
    }

    @Override
    public void decode(String serialized)
    {
        // Replaces rather than merges: the list is emptied before the tokens are parsed.
        items.removeAllElements();
        DelimitedTokenizer parameters = new DelimitedTokenizer(serialized, separator);
        while (parameters.hasMoreTokens()) {
            DataAvailabilityItem persistentItem = new DataAvailabilityItem(parameters.nextToken());
            items.addElement(persistentItem);
        }
    }

    public DataAvailabilityItem findBySecTypeAndExchange(String secType, String exchange)
    {
        // Linear scan that returns the first item matching both fields, or null when none matches.
        for (int i = 0; i < items.size(); i++) {
            DataAvailabilityItem persistentItem = (DataAvailabilityItem) items.elementAt(i);
            if (StringUtils.areEqual(persistentItem.getSecType(), secType)
                    && StringUtils.areEqual(persistentItem.getExchange(), exchange)) {
                return persistentItem;
            }
        }
        return null;
    }

    public Collection getItems()
    {
        return items;
    }
}
