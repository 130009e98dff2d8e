/*
 * Keeps the latest SSL status per host name in a concurrent map and stores them as one string.
 * Each SslStatusItem holds name, status label and timestamp in MessageHolder fields 1, 2 and 3;
 * serialize joins their encodings with a doubled separator, decode rebuilds the map from that
 * text, and updateSslStatus replaces a host's entry.
 */
package atws.shared.persistent;

import atws.shared.app.MiscUrlsChecker;
import encoding.Encodable;
import encoding.MessageHolder;
import encoding.PersistentItem;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import text.DelimitedTokenizer;
import text.StringUtils;
import utils.Logger2;

public class SslStatusStorage implements PersistentItem, Encodable
{

    public static final String separator = utils.StringUtils.concat(MessageHolder.SEPARATOR, MessageHolder.SEPARATOR);
    public final Map items = new ConcurrentHashMap();

    @Override
    public String serialize()
    {
        // A separator follows every item, including the last; the iteration order of the
        // concurrent map is unspecified, so item order in the text may vary.
        StringBuilder builder = new StringBuilder();
        for (SslStatusItem item : (Collection<SslStatusItem>) items.values()) {
            builder.append(item.serialize());
            builder.append(separator);
        }
        return builder.toString();
    }

    public void clear()
    {
        items.clear();
    }

    @Override
    public void decode(String value)
    {
        // decode replaces the whole map; if the text holds the same name twice, the later item
        // wins.
        items.clear();
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(value, separator);
        while (tokenizer.hasMoreTokens()) {
            SslStatusItem item = new SslStatusItem(tokenizer.nextToken());
            items.put(item.getName(), item);
        }
    }

    public SslStatusItem findByName(String name)
    {
        for (SslStatusItem item : (Collection<SslStatusItem>) items.values()) {
            if (StringUtils.areEqual(item.getName(), name)) {
                return item;
            }
        }
        return null;
    }

    public void updateSslStatus(long timestamp, String name, MiscUrlsChecker.SslStatus status)
    {
        SslStatusItem sslStatusItem = new SslStatusItem(timestamp, name, status);
        Logger2.debug((new StringBuilder()).append("Conman SSL status updated:").append(sslStatusItem.serialize()).toString());
        // Overwrites any earlier status for name; name must not be null, because ConcurrentHashMap
        // rejects null keys.
        items.put(name, sslStatusItem);
    }

    public static class SslStatusItem
        implements PersistentItem
    {

        public MessageHolder tokenData;

        private SslStatusItem(String data)
        {
            tokenData = new MessageHolder();
            tokenData.decode(data);
        }

        public SslStatusItem(long timestamp, String property, MiscUrlsChecker.SslStatus status)
        {
            tokenData = new MessageHolder();
            tokenData.setString(1, property);
            tokenData.setLong(3, timestamp);
            // The status is stored as its toString text, and getStatus reads it back through
            // SslStatus.fromLabel.
            tokenData.setString(2, status.toString());
        }

        @Override
        public String serialize()
        {
            return tokenData.serialize();
        }

        public String getName()
        {
            return tokenData.getString(1);
        }

        public MiscUrlsChecker.SslStatus getStatus()
        {
            return MiscUrlsChecker.SslStatus.fromLabel(tokenData.getString(2));
        }

        public long getTimestamp()
        {
            return tokenData.getLong(3);
        }

    }

}
