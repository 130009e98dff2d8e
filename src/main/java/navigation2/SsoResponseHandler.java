package navigation2;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the backend's sign-on response (XML): the text of each element becomes a property under
 * the element's name (URL, USERID, ERROR, the XYZAB_ values, ...).
 */
public class SsoResponseHandler extends DefaultHandler {
    private final Properties result = new Properties();
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        if (!value.isEmpty()) {
            result.put(localName == null || localName.isEmpty() ? qName : localName, value);
        }
        text.setLength(0);
    }

    public Properties getResult() {
        return result;
    }
}
