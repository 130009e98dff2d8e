/*
 * Builds the XML bytes for a watchlist upload. A new DOM document gets a Settings/Watchlists path,
 * then one WList element per non-empty watchlist holding one row per quote, and the tree is
 * written through Android's XmlSerializer as UTF-8. writeWatchlists and writeWatchlistRows reuse
 * existing elements matched by name and conidEx: they detach them and re-append them in watchlist
 * order, so matched nodes keep their attributes. In buildWatchlistXml the document starts empty,
 * so every element is created fresh.
 */
package app.watchlist.sync;

import android.util.Xml;

import app.contracts.ConidExchange;
import atws.shared.persistent.QuotePagePersistentItem;
import contracts.QuotePersistentItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import text.StringUtils;
import utils.Logger2;
import utils.TextHelper;

public abstract class WatchlistXml {
    /**
     * Path from the document root: Watchlists sits inside Settings.
     */
    public static final String[] rootElementNames = new String[]{"Settings", "Watchlists"};

    /**
     * Depth-first copy of each node's name, attributes and children into the serializer.
     */
    public static void writeNode(XmlSerializer serializer, Node current) throws IOException {
        serializer.startTag(current.getNamespaceURI(), current.getNodeName());
        NamedNodeMap attributes = current.getAttributes();

        if (attributes != null && attributes.getLength() > 0) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                serializer.attribute(attribute.getNamespaceURI(), attribute.getNodeName(), attribute.getNodeValue());
            }
        }

        NodeList children = current.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            writeNode(serializer, child);
        }
        serializer.endTag(current.getNamespaceURI(), current.getNodeName());
    }

    public static byte[] toXmlBytes(Document doc) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();

        OutputStream out = new ByteArrayOutputStream();
        xmlSerializer.setOutput(out, "UTF-8");
        xmlSerializer.startDocument("UTF-8", null);

        // Only the document's first child is written; for buildWatchlistXml this is Settings.
        Node rootNode = doc.getFirstChild();
        writeNode(xmlSerializer, rootNode);

        xmlSerializer.endDocument();

        // This decoded string is used only for the extended log; the returned bytes come straight
        // from the buffer.
        String serialized = out.toString();

        if (Logger2.isExtLogEnabled()) {
            Logger2.extLog("Watchlists upload file contents \n");
            Logger2.extLog(serialized);
        }

        return ((ByteArrayOutputStream) out).toByteArray();
    }

    /**
     * Walks one level per path element, reusing the first child with that node name or creating
     * one. Example: on an empty document, Settings and Watchlists are created and Watchlists is
     * returned; a second call finds both and creates nothing.
     */
    public static Node ensurePath(Document doc, Node root, String[] path) {
        Node current = root;
        for (int i = 0; i < path.length; i++) {
            String pathElement = path[i];
            NodeList list = current.getChildNodes();
            Node toAppend = null;
            for (int j = 0; j < list.getLength(); j++) {
                Node item = (Node) list.item(j);
                if (StringUtils.areEqual(item.getNodeName(), pathElement)) {
                    toAppend = item;
                    break;
                }
            }

            if (toAppend == null) {
                toAppend = doc.createElement(pathElement);
                // appendChild returns the appended node, so the walk continues inside the new
                // element.
                current = current.appendChild(toAppend);
            } else {
                current = toAppend;
            }
        }
        return current;
    }

    public static void writeWatchlistRows(Document doc, Element watchlistNode, QuotePagePersistentItem watchlist) {
        Map existingRows = new HashMap();
        NodeList rawPersistentItems = watchlistNode.getChildNodes();
        for (int i = 0; i < rawPersistentItems.getLength(); i++) {
            Node node = (Node) rawPersistentItems.item(i);
            if (StringUtils.areEqual("row", node.getNodeName())) {
                Element item = (Element) node;
                // Rows without a conidEx are left where they are.
                String conidEx = item.getAttribute("conidEx");
                if (StringUtils.isNotNull(conidEx)) {
                    existingRows.put(conidEx, item);
                    watchlistNode.removeChild(node);
                }
            }
        }
        Iterator it = watchlist.getQuoteItems().iterator();
        while (it.hasNext()) {
            ConidExchange persistentItem = ((QuotePersistentItem) it.next()).getConIdEx();
            String conid = persistentItem.conidEx();
            Element row = (Element) existingRows.get(conid);
            if (row == null) {
                row = doc.createElement("row");
                // A new composite row puts the combined conid and exchange in conidEx and the full
                // key in conidEx2.
                if (persistentItem.isComposite()) {
                    row.setAttribute("conidEx", TextHelper.combine(persistentItem.conid(), persistentItem.exchange()));
                    row.setAttribute("conidEx2", conid);
                } else {
                    row.setAttribute("conidEx", conid);
                }
            }
            // Appending a reused row moves it, so rows follow the quote item order. Two quotes
            // matching the same existing row move one element rather than copying it.
            watchlistNode.appendChild(row);
        }
    }

    public static void writeWatchlists(Document doc, Node watchlistsNode, Vector persistentWatchlists) {
        Map existingWatchlists = new HashMap();
        NodeList watchlistsLoaded = watchlistsNode.getChildNodes();

        for (int i = 0; i < watchlistsLoaded.getLength(); i++) {
            Node item = (Node) watchlistsLoaded.item(i);
            if (StringUtils.areEqual("WList", item.getNodeName())) {
                Element element = (Element) item;
                String listName = element.getAttribute("name");
                if (StringUtils.isNotNull(listName)) {
                    existingWatchlists.put(listName, element);
                    watchlistsNode.removeChild(item);
                }
            }
        }

        Iterator it = persistentWatchlists.iterator();
        while (it.hasNext()) {
            QuotePagePersistentItem watchlist = (QuotePagePersistentItem) it.next();
            // Empty watchlists are skipped, so any existing WList for them stays detached and is
            // left out of the output.
            if (Logger2.isNullOrEmpty(watchlist.getQuoteItems())) {
                continue;
            }
            // Existing WList elements are matched by the watchlist name.
            Element element = (Element) existingWatchlists.get(watchlist.getName());
            if (element == null) {
                element = doc.createElement("WList");
                element.setAttribute("name", watchlist.getName());
            }
            WatchlistXml.writeWatchlistRows(doc, element, watchlist);
            watchlistsNode.appendChild(element);
        }
    }

    /**
     * Parser setup and serialization errors are passed to the caller unhandled.
     */
    public static byte[] buildWatchlistXml(Vector structures) throws IOException, ParserConfigurationException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = builderFactory.newDocumentBuilder();
        Document doc = db.newDocument();
        Node rootNode = ensurePath(doc, doc, rootElementNames);
        WatchlistXml.writeWatchlists(doc, rootNode, structures);
        return WatchlistXml.toXmlBytes(doc);
    }
}
