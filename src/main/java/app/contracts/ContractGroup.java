package app.contracts;

import app.tagging.FieldTags;
import app.tagging.StringFieldNode;
import app.tagging.ValueFieldNode;

import messages.FieldDataFactory;
import messages.FixField;

import java.util.List;

/**
 * Named option chain Group header.
 */
public class ContractGroup extends ContractTagsBase {
  public OptionChain chain;
  public List entries;
  public ConidExchange conidExchange;

  public ContractGroup() {
  }

  /** The group of the contract of this conid and exchange (the storage caches groups by that key). */
  public ContractGroup(ConidExchange conidExchange) {
    this.conidExchange = conidExchange;
  }

  /**
   * A SEC_TYPE_LIST tag is parsed into entries instead of being stored as a field. If it repeats,
   * the last value wins.
   */
  public static ContractGroup fromTags(List tags) {
    ContractGroup group = new ContractGroup();
    for (int i = 0, size = tags.size(); i < size; ++i) {
      FixField tag = (FixField) tags.get(i);
      FieldTags.FieldTagType prop = FieldTags.byTag(tag.getTag());
      StringFieldNode field = prop.parse(tag.getValue());
      if (prop == FieldTags.SEC_TYPE_LIST) {
        group.entries = SecType.parseTypes((String) ((ValueFieldNode) field).getValue());
      } else {
        group.addField(field);
      }
    }

    // A chain is built only when a SOURCE_NAME tag exists, from the same tags; otherwise chain
    // stays null.
    if (FieldDataFactory.containsTag(tags, FieldTags.SOURCE_NAME))
      group.chain = OptionChain.fromTagsWithNames(tags);

    return group;
  }

  public OptionChain getChain() {
    return chain;
  }

  public String getSymbol() {
    return FieldTags.SYMBOL.get(this);
  }

  /** The company's other name (ALTERNATE_NAME); null when the reply gives none. */
  public String getAlternateName() {
    return FieldTags.ALTERNATE_NAME.get(this);
  }

  public String getMarketName() {
    return FieldTags.MARKET_NAME.get(this);
  }

  public List getEntries() {
    return entries;
  }
}
