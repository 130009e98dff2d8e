/*
 * Turns a links reply into LinkItem lists keyed by partition and hands them to a LinksCallback.
 * onResult walks the reply's parallel column lists row by row and drops rows by URL through the
 * Validator. It merges each remaining row into the shared map returned by MapSource (by default
 * the LinksCache map), either appending unseen items or, with updateExisting, refreshing an item
 * that has the same label. reject stores a keyed placeholder for the rejected partition; both
 * reject and fail report through callback.onError, and every result ends in callback.deliver with
 * the whole map.
 */
package app.links;

import app.tagging.FieldTags;

import command.BaseCommand;

import control.LinksCache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import messages.FixMessage;

import ssoserver.ServerRequest;

import text.Logger;
import text.StringUtils;

import utils.NamedLogger;
import utils.UrlUtil;

public class LinksRequestCommand extends BaseCommand {

	public static final List SINGLE_FIELD = Collections.singletonList(FieldTags.LINK_FLAG.tag());
	public static final List DEFAULT_FIELDS = Arrays.asList(FieldTags.PARTITION.tag(), FieldTags.TEXT.tag());
	/**
	 * Collects into a CopyOnWriteArrayList, so filterKeyed's output can be stored back in the map
	 * and appended to like any new list. combine appends the second list into the first, and
	 * IDENTITY_FINISH lets the stream skip the finisher.
	 */
	public static final Collector CONCAT_COLLECTOR = new Collector() {
		@Override
		public Supplier supplier() {
			return CopyOnWriteArrayList::new;
		}

		@Override
		public BiConsumer accumulator() {
			return (links, item) -> ((List) links).add(item);
		}

		@Override
		public BinaryOperator combiner() {
			return (links, links2) -> combine((List) links, (List) links2);
		}

		@Override
		public Function finisher() {
			return links -> finish((List) links);
		}

		@Override
		public Set characteristics() {
			return Collections.unmodifiableSet(EnumSet.of(Characteristics.IDENTITY_FINISH));
		}

		public List combine(List links, List links2) {
			links.addAll(links2);
			return links;
		}

		public List finish(List links) {
			return links;
		}
	};
	public final LinksCallback callback;
	/**
	 * When true, onResult overwrites the contents of an existing item with the same label instead
	 * of adding a separate new one.
	 */
	public boolean updateExisting = false;
	/**
	 * Named with this instance's hash code so that log lines from different commands can be told
	 * apart.
	 */
	public final Logger logger = new NamedLogger("LinksRequestCommand@" + hashCode());
	public final Validator validator;
	public final MapSource metaSource;

	public LinksRequestCommand(LinksCallback callback, String subType, boolean updateExisting) {
		this(callback);
		this.updateExisting = updateExisting;
	}

	public LinksRequestCommand(LinksCallback callback) {
		this(callback, new DefaultValidator(), new DefaultMapSource());
	}

	public LinksRequestCommand(LinksCallback callback, Validator validator, MapSource metaSource) {
		this.callback = callback;
		this.validator = validator;
		this.metaSource = metaSource;
	}

	public static boolean lacksKey(LinkItem linkItem) {
		return !linkItem.hasKey();
	}

	@Override
	public void fail(String status) {
		super.fail(status);
		logger.err(".fail(String) - this should not be called");
		callback.onError(status);
	}

	@Override
	public void reject(String rejection, FixMessage request) {
		// The rejection text becomes the placeholder's key: rejection "no data" for partition
		// "news" replaces that partition's whole list with one placeholder keyed "no data". If the
		// request holds no partition value, nothing is stored.
		Map links = metaSource.getMap();
		String subType = FieldTags.PARTITION.findValue(request.content());
		if (StringUtils.isNotEmpty(subType)) {
			List list = new CopyOnWriteArrayList();
			list.add(LinkItem.ofKey(subType, rejection));
			links.put(subType, list);
		}
		callback.onError(rejection);
	}

	@Override
	public void onResult(Map rec, FixMessage request) {

		// Columns arrive as parallel lists indexed by row. An absent column gives null for that
		// field in every row, but a present column must have at least as many entries as the
		// partition list, or get(i) throws.
		List labels = (List) rec.get(FieldTags.LABEL.tag());
		List texts = (List) rec.get(FieldTags.TEXT.tag());
		List urls = (List) rec.get(FieldTags.URL.tag());
		List propertiesList = (List) rec.get(FieldTags.PROPERTIES.tag());
		List subTypes = (List) rec.get(FieldTags.PARTITION.tag());
		List flags = (List) rec.get(FieldTags.LINK_FLAG.tag());

		// Changes go straight into this map, so with the default source the cached links are
		// changed in place before deliver is called.
		Map links = metaSource.getMap();

		// Without a partition column no row is merged, yet deliver still runs with the unchanged
		// map.
		if (subTypes != null) {
			for (int i = 0; i < subTypes.size(); i++) {
				String label = (labels == null) ? null : (String) labels.get(i);
				String properties = (propertiesList == null) ? null : (String) propertiesList.get(i);
				String text = (texts == null) ? null : (String) texts.get(i);
				String url = (urls == null) ? null : (String) urls.get(i);
				String subType = (String) subTypes.get(i);
				// The partition value serves both as the map key and as the item's subType.
				String key = subType;
				LinkItem newLinkItem = new LinkItem(label, text, url, properties, key);

				List linkItems = (List) links.get(key);
				String linkType = (flags == null) ? null : (String) flags.get(i);
				// A row whose URL the validator filters is dropped unless that URL is exempt, and
				// a dropped row leaves the map untouched.
				if (!validator.isFiltered(url) || validator.isExempt(url)) {
					// Flag "0" makes the row a placeholder instead of a link; when the flag column
					// is missing, every row counts as a regular link.
					if (linkType == null || !StringUtils.isEqual(linkType, "0")) {
						// Old placeholders are dropped first, so [placeholder, A] becomes a new
						// list [A] before the row is merged, and a later successful reply clears
						// an earlier rejection.
						linkItems = (linkItems == null) ? new CopyOnWriteArrayList() : filterKeyed(linkItems);
						links.put(key, linkItems);
						if (!updateExisting) {
							// contains uses LinkItem.equals, which ignores label, so a row that
							// matches an existing item in type, text, url, subType and properties
							// is skipped.
							if (!linkItems.contains(newLinkItem)) {
								linkItems.add(newLinkItem);
							}
						} else {
							String linkLabel = newLinkItem.getLabel();
							boolean found = false;
							// Only the first item with an equal label is updated in place; with no
							// match, the row is appended.
							for (Iterator it = linkItems.iterator(); it.hasNext(); ) {
								LinkItem oldLinkItem = (LinkItem) it.next();
								if (StringUtils.isEqual(oldLinkItem.getLabel(), linkLabel)) {
									String oldLinkText = oldLinkItem.toString();
									oldLinkItem.copyFrom(newLinkItem);
									logger.log(".ok link updated: new=" + newLinkItem + "; old=" + oldLinkText);
									found = true;
									break;
								}
							}

							if (!found) {
								linkItems.add(newLinkItem);
							}
						}
					} else {
						if (linkItems == null) {
							linkItems = new CopyOnWriteArrayList();
						}
						// The row's text becomes the placeholder key and the list is not filtered,
						// so placeholders pile up beside existing links.
						linkItems.add(LinkItem.ofKey(key, text));
						links.put(key, linkItems);
					}
				}
			}
		}

		callback.deliver(links);
	}

	@Override
	public Collection requestedFields() {
		return DEFAULT_FIELDS;
	}

	@Override
	public Collection optionalFields() {
		return SINGLE_FIELD;
	}

	/**
	 * Keeps only items without a key and always returns a new list, leaving the input list
	 * unchanged.
	 */
	public final List filterKeyed(List linkItems) {
		return ((List) ((List) linkItems).stream().filter(o -> lacksKey((LinkItem) o)).collect(CONCAT_COLLECTOR));
	}

	public static class DefaultValidator implements Validator {
		@Override
		public boolean isFiltered(String url) {
			return UrlUtil.isFiltered(url);
		}

		@Override
		public boolean isExempt(String url) {
			return ServerRequest.isSsoUrl(url);
		}
	}

	public static class DefaultMapSource implements MapSource {
		@Override
		public Map getMap() {
			return LinksCache.getInstance().getLinks();
		}
	}

	public interface MapSource {
		Map getMap();
	}

	public interface Validator {
		boolean isFiltered(String url);

		boolean isExempt(String url);
	}
}
