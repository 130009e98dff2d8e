/*
 * Stores a list of items as one Base64 string. Subclasses turn each item into string fields and
 * encode each field on its own, and this class joins the fields with field and record delimiters
 * before the Base64 step. decode reverses these steps and rebuilds items through createItem, so
 * toFields and createItem must agree on field order. The subclass also supplies deriveKey, whose
 * result builds the cipher field.
 */
package atws.shared.persistent;

import com.connection.fix.FixUtils;

import text.DelimitedTokenizer;
import text.StringUtils;

import utils.Base64Util;
import utils.Logger;

import vb.Encodable;
import vb.PersistentItem;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Serializable collection of lists; every field is encoded separately and the result is Base64 encoded.
 */
public abstract class Base64ListPersistentItem implements PersistentItem, Encodable {
    public final text.Logger cipher;
    /**
     * setItems replaces this list with a copy rather than clearing it, while getItems returns the
     * live list that encode walks.
     */
    public List items = new ArrayList();

    public Base64ListPersistentItem(String secretKey) {
        // deriveKey runs from this constructor, before the subclass's own fields are initialized,
        // so it must not rely on them.
        cipher = new Logger(deriveKey(secretKey));
    }

    /**
     * decode and encode report their failures through this object, the one built from the derived
     * key.
     */
    public text.Logger getLogger() {
        return cipher;
    }

    /**
     * If Base64 decoding fails, items stay as they were. Empty fields and fields that fail to
     * decode become null, so later fields keep their places.
     */
    @Override
    public void decode(String str) {
        String decoded;
        try {
            decoded = Base64Util.decodeBase64Utf8(str);
        } catch (Exception e) {
            getLogger().err(String.format(".decode Failed to decode '%s' from Base64!", str), e);
            return;
        }
        List loadedItems = new ArrayList();
        // Each record becomes one item. String.split reads ITEM_DELIMITER as a regular expression
        // and drops trailing empty strings, so the delimiter that encode puts after the last field
        // adds no field. Trailing empty fields vanish as well, and createItem may get a shorter
        // list. An empty record yields a single null field.
        for (DelimitedTokenizer tn = new DelimitedTokenizer(decoded, RECORD_DELIMITER); tn.hasNext() ; ) {
            String[] splitFields = tn.next().split(ITEM_DELIMITER);
            List fields = new ArrayList();
            for (String splitField : splitFields) {
                try {
                    fields.add(StringUtils.isNotEmpty(splitField) ? decodeField(splitField) : null);
                } catch (Exception e) {
                    getLogger().err(String.format(".decode Failed to decode '%s'", splitField), e);
                    fields.add(null);
                }
            }
            loadedItems.add(createItem(fields));
        }
        setItems(loadedItems);
    }

    @Override
    public String encode() {
        StringBuilder res = new StringBuilder();
        for (Object item : getItems()) {
            for (String val : (List<String>) toFields(item)) {
                try {
                    // If encodeField throws, no text is written for this field but its delimiter
                    // still is, so decode later sees an empty field and puts null in its place.
                    res.append(encodeField(val));
                } catch (Exception e) {
                    // the plain value is not logged
                    getLogger().err(".encode Failed to encode item", e);
                }
                res.append(ITEM_DELIMITER);
            }
            res.append(RECORD_DELIMITER);
        }
        // When the Base64 step fails the result is the empty string, not the partial text.
        String res64 = "";
        try {
            res64 = Base64Util.encodeBase64Utf8(res.toString());
        } catch (Exception e) {
            getLogger().err(String.format(".encode Failed to encode data '%s' to Base64!", res), e);
        }
        return res64;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = new ArrayList(items);
    }

    public abstract List toFields(Object item);

    public abstract Object createItem(List fields);

    public abstract String decodeField(String field) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    public abstract String encodeField(String field) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    public abstract String deriveKey(String userNameOrPrivateKey);

    /**
     * An encoded field must contain neither delimiter, or decode would split it in the wrong
     * places.
     */
    public static final String ITEM_DELIMITER = FixUtils.FIELD_DELIMITER;
    public static final String RECORD_DELIMITER = FixUtils.RECORD_DELIMITER;
}
