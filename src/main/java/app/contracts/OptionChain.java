/*
 * Turns a section of reply tags into a chain: tags before the first contract-starting tag become
 * the section's own fields, and each later run of tags becomes a ContractData. Adding contracts
 * marks as tradable those whose type code appears in the section's leg list, and attaches the
 * matching template name. Static helpers then shape lists for display: spread template legs go in
 * after the first matching combo leg, and the wizard mode decides whether combo rows stay, are
 * replaced by one spread clone, or get one added.
 */
package app.contracts;

import com.connection.fix.FixUtils;

import contract.ContractData;
import contract.OptionsWizardMode;

import control.ConnectionController;

import app.tagging.FieldTags;
import app.tagging.StringFieldNode;

import atws.shared.persistent.AppConfig;

import app.resources2.ResourceStrings;

import resources.StringIds;

import text.StringUtils;

import utils.ListUtils;
import utils.Logger2;
import utils.ObjectFilter;

import messages.BaseRequest;
import messages.FixField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OptionChain extends ContractTagsBase {
  /**
   * This live list is handed out by getContracts and filled only through addContracts, which marks
   * each contract before storing it.
   */
  public final List contracts = new ArrayList();

  /**
   * Process tags into a section of named contracts.
   */
  public static OptionChain fromTagsWithNames(List tags) {
    return fromTagsFiltered(tags, namedTagFilter);
  }

  /**
   * Process tags into a section of contracts.
   */
  public static OptionChain fromTagsOnly(List tags) {
    return fromTagsFiltered(tags, tagFilter);
  }

  /** Prepare the contract group section.
   *  The instance is returned */
  public static OptionChain fromTagsFiltered(List tags, ContractFilter create) {
    OptionChain section = new OptionChain();
    ContractData contract = null;
    List contracts = new ArrayList();
    for (int i = 0, size = tags.size(); i < size; ++i) {
      FixField tag = (FixField) tags.get(i);
      int tagNum = tag.getTag();
      FieldTags.FieldTagType prop = FieldTags.byTag(tagNum);
      if (prop == null) {
        Logger2.warn("skipped unknown tag " + tagNum + "=" + tag.getValue());
        continue;
      }

      // Each accepted tag starts a new contract, which takes that tag and the tags after it up to
      // the next accepted tag. Example: SYMBOL, LEG_LIST, SEC_TYPE, X, SEC_TYPE, Y gives the
      // section SYMBOL and LEG_LIST, plus two contracts holding SEC_TYPE, X and SEC_TYPE, Y.
      if (create.accept(prop)) {
        contract = create.createContract();
        contracts.add(contract);
      }
      StringFieldNode field = prop.parse(tag.getValue());
      BaseRequest target = (contract == null ? (BaseRequest) section : contract);
      target.addField(field);
    }
    // Contracts are added only after the loop, so the section's leading LEG_LIST and
    // TEMPLATE_NAMES fields are already stored when addContracts marks them.
    section.addContracts(contracts);
    return section;
  }

  /**
   * Inserts at legIdx + 1 a copy of the leg at legIdx, with its fields and tradable flag, marked
   * with setFilterValue(true, extraKey) and the given search text. The list must be modifiable and
   * legIdx must be in range. PrimaryExchangeFilter rejects contracts that have a filter value, so
   * the inserted copy is never found again as a source leg.
   */
  public static void addSpreadLeg(List list, int legIdx, String extraKey, String searchText) {
    ContractData legItem = (ContractData) list.get(legIdx);
    ContractData spreadLeg = new ContractData();
    spreadLeg.setTradable(legItem.isTradable());
    spreadLeg.getFields().addAll(legItem.getFields());
    spreadLeg.setFilterValue(true, extraKey);
    spreadLeg.setSearchText(searchText);
    list.add(legIdx + 1 /*spread leg goes right after the source leg*/, spreadLeg);
  }

  /**
   * Copies the item's fields and tradable flag into a new contract marked as forced; the item
   * itself is not changed.
   */
  public static ContractData cloneAsSpread(ContractData item) {
    ContractData spreadLeg = new ContractData();
    spreadLeg.getFields().addAll(item.getFields());
    spreadLeg.setForced(true);
    spreadLeg.setTradable(item.isTradable());
    return spreadLeg;
  }

  /**
   * Returns legList unchanged unless the subscription allows spread templates and the legacy
   * chains setting is on. Otherwise it works on a copy, so the caller's list is not modified. A
   * template leg goes after the first OPT combo leg of the copy, and another after the first FOP
   * combo leg, each only when the contracts also hold that kind. With both kinds present, each
   * title gets a kind suffix after " - ".
   */
  public static List addSpreadTemplates(List legList, List contracts) {
    if (ConnectionController.getInstance().getSubscriptionManager().isSpreadTemplatesAllowed() && AppConfig.INSTANCE.isShowLegacyOptionChains()) {
      legList = new ArrayList(legList);

      PrimaryExchangeFilter optionExPred = new PrimaryExchangeFilter(DerivativeType.OPT);
      PrimaryExchangeFilter foptionExPred = new PrimaryExchangeFilter(DerivativeType.FOP);
      boolean options = ListUtils.indexOfMatch(contracts, optionExPred) != -1;
      boolean foptions = ListUtils.indexOfMatch(contracts, foptionExPred) != -1;

      String title = ResourceStrings.getString(StringIds.SPREAD_TEMPLATES);

      if (options) {
        String titleOPT = foptions ?
            String.format("%s - %s", title, ResourceStrings.getString(StringIds.OPTIONS)) :
            title;
        int index = ListUtils.indexOfMatch(legList, optionExPred);
        if (index >= 0)
          addSpreadLeg(legList, index, titleOPT, "SPREAD_TEMPLATE_OPT");
      }

      if (foptions) {
        String titleFOP = options ?
            String.format("%s - %s", title, ResourceStrings.getString(StringIds.FUTURES_OPTIONS)) :
            title;
        int index = ListUtils.indexOfMatch(legList, foptionExPred);
        if (index >= 0)
          addSpreadLeg(legList, index, titleFOP, "SPREAD_TEMPLATE_FOP");
      }
    }
    return legList;
  }


  /**
   * "Adds Spread..." mode is applied to the current contract list
   * @return - visible contract list for display
   */
  public  static List applyWizardMode(List legList, OptionsWizardMode wizardMode) {
    List destination = new ArrayList();
    boolean spreadAdded = false;
    for (Iterator it = legList.iterator(); it.hasNext(); ) {
      ContractData contract = (ContractData) it.next();
      // Matches combo-coded rows (currency equal to BAG's text, ignoring case) whose symbol is
      // null or equals FUTURES_OPTIONS' text. Example with [A, B1, B2] where B1 and B2 match:
      // DO_NOT_ADD keeps [A, B1, B2], REPLACE_OPTION_CHAIN gives [A, clone(B1)], and
      // ADD_WITH_OPTION_CHAIN gives [A, B1, clone(B1), B2].
      if (StringUtils.equalsIgnoreCase(contract.getCurrency(), SecType.BAG.toString())
          && (contract.getSymbol() == null || contract.getSymbol().equals(SecType.FUTURES_OPTIONS.toString()))) {
        switch (wizardMode) {
          case DO_NOT_ADD: {
            destination.add(contract);
            break;
          }
          case REPLACE_OPTION_CHAIN: {
            if (!spreadAdded) {
              destination.add(cloneAsSpread(contract));
              spreadAdded = true;
            }
            break;
          }
          case ADD_WITH_OPTION_CHAIN: {
            destination.add(contract);
            if (!spreadAdded) {
              destination.add(cloneAsSpread(contract));
              spreadAdded = true;
            }
            break;
          }
        }
        continue;
      }
      destination.add(contract);
    }
    return destination;
  }

  /**
   * @return true if all contracts of the section are marked.
   */
  public boolean allMarked() {
    // Stops at the first untradable contract. An empty list gives true, since a count of 0 equals
    // a size of 0.
    int markedCnt = 0;
    for (Iterator it = getContracts().iterator(); it.hasNext(); ) {
      ContractData d = (ContractData) it.next();
      if (d.isTradable())
        markedCnt++;
      else
        return false;
    }

    return markedCnt == getContracts().size();
  }

  /**
   * fastExecution is unboxed, so it must not be null. When it is true, or when the section has no
   * leg list, the live contract list itself is returned. Otherwise a copy without the tradable
   * contracts is returned, because those are shown as legs.
   */
  public List getVisibleContracts(Boolean fastExecution) {
    if (fastExecution)
      return getContracts();

    if (Logger2.isEmpty(getLegList())) {
      return getContracts();
    }
    List visibleList = new ArrayList(getContracts());
    for (Iterator it = visibleList.iterator(); it.hasNext(); ) {
      ContractData contract = (ContractData) it.next();
      if (contract.isTradable())  //checked contract go to the legs
        it.remove();
    }
    return visibleList;
  }

  /**
   * Fields are merged first so that the incoming contracts are marked against the merged LEG_LIST
   * and TEMPLATE_NAMES; contracts already held keep their earlier marks.
   */
  public void mergeFrom(OptionChain from) {
    super.mergeFrom(from);
    addContracts(from.getContracts());
  }

  /**
   * @return true if the section contains contracts of the given type.
   */
  public final boolean hasSecType(SecType type) {
    // True when some contract's getCurrency value, parsed with SecType.fromCode, equals the given
    // type.
    return !Logger2.isEmpty(contracts) && ListUtils.indexOfMatch(contracts, new SecTypeFilter(type)) >= 0;
  }

  public boolean hasOptions() {
    return hasSecType(SecType.FOREX);
  }

  public boolean hasLegs() {
    return hasSecType(SecType.INDEX);
  }

  public boolean hasFutures() {
    return hasSecType(SecType.STOCK);
  }

  public String getLegKeys() {
    return FieldTags.LEG_KEYS.get(this);
  }

  /**
   * Gives false without a leg list, even if contracts carry the tradable flag; otherwise gives
   * true at the first tradable contract.
   */
  public boolean hasMarkedContracts() {
    if (Logger2.isEmpty(getLegList())) {
      return false;
    }
    boolean markedFound = false;
    for (Iterator it = getContracts().iterator(); it.hasNext(); ) {
      ContractData contract = (ContractData) it.next();
      if (contract.isTradable()) {
        markedFound = true;
        break;
      }
    }
    return markedFound;
  }

  /**
   * The limit -1 keeps trailing empty entries, so "OPT,FOP," gives three entries with the last one
   * empty. The returned list is fixed-size.
   */
  public List getLegList() {
    String s = FieldTags.LEG_LIST.get(this);
    if (s == null) {
      return null;
    }
    return Arrays.asList(s.split(",", -1));
  }

  public List getContracts() {
    return contracts;
  }

  /**
   * Marks each contract tradable when its type code is in the leg list. For a bag type not found
   * directly, the code of its symbol's derivative type is looked up instead. That leg position
   * also picks the contract's extra key from TEMPLATE_NAMES, which needs an entry for every
   * position reached. Example: with leg list OPT,FOP, a contract coded FOP gets index 1 and the
   * second template name.
   */
  public final void addContracts(List contracts) {
    List legList = getLegList();
    String [] templateNames = getTemplateNames();
    for (Iterator it = contracts.iterator(); it.hasNext(); ) {
      ContractData d = (ContractData) it.next();
      int legIndex = -1;
      if (legList != null) {
        legIndex = legList.indexOf(d.getCurrency());
        if (legIndex == -1 && SecType.fromCode(d.getCurrency()).isBagType())
          legIndex = legList.indexOf(DerivativeType.fromCode(d.getSymbol()).getCode());
      }
      d.setTradable(legIndex != -1);

      if (templateNames != null && legIndex != -1)
        d.setExtraKey(templateNames[legIndex]);
    }
    this.contracts.addAll(contracts);
  }

  /** The context id of the section (TYPE_CODE), for contracts that give none; unset: Integer.MAX_VALUE. */
  public int getDefaultContextId() {
    return FieldTags.TYPE_CODE.readInt(this);
  }

  /** The contract of the chain (CONID); 0 when it came without one. */
  public int getConid() {
    // Spaces are trimmed before parsing, so " 42 " gives 42; null or unparsable text such as "abc"
    // gives 0.
    String conid = FieldTags.CONID.get(this);
    try {
      return conid == null ? 0 : Integer.parseInt(conid.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public String getSymbol() {
    return FieldTags.SYMBOL.get(this);
  }

  public String getExchange() {
    return getExchangeTag();
  }

  public String getCurrency() {
    return FieldTags.CURRENCY.get(this);
  }

  public String getDescription() {
    return FieldTags.DESCRIPTION.get(this);
  }

  public String getCompanyName() {
    return getCompanyTag();
  }

  /** The user may not trade the chain's contracts (RESTRICTED). */
  public boolean isRestricted() {
    return Boolean.TRUE.equals(FieldTags.RESTRICTED.get(this));
  }

  /** The user has no trading permission for them (PERMISSIONS 0). */
  public boolean needsTradingPermission() {
    Integer permissions = FieldTags.PERMISSIONS.get(this);
    return permissions != null && permissions == 0;
  }

  /** The backend's status text of the chain's contract (HALTED_CONTRACT); null shows none. */
  public String getStatusLabel() {
    return FieldTags.HALTED_CONTRACT.get(this);
  }

  public String getHeaderText() {
    return FieldTags.HEADER_TEXT.get(this);
  }

  public String [] getTemplateNames() {
    // Splitting with the FIX separator and limit -1 keeps empty names in place, so the names stay
    // aligned with the leg indexes used in addContracts.
    String nStr =  FieldTags.TEMPLATE_NAMES.get(this);
    return nStr == null ? null : nStr.split(FixUtils.SEPARATOR, -1);
  }

  //
  // nested classes
  //

  public interface ContractFilter extends ObjectFilter {
    ContractData createContract();
  }

  /**
   * Starts a contract at each SEC_TYPE tag and creates plain ContractData.
   */
  public static final ContractFilter tagFilter = new ContractFilter() {
    @Override
    public boolean accept(Object obj) {
      return acceptType((FieldTags.FieldTagType) obj);
    }

    public boolean acceptType(FieldTags.FieldTagType prop) {
      return prop == FieldTags.SEC_TYPE;
    }

    @Override
    public ContractData createContract() {
      return new ContractData();
    }
  };

  /**
   * Starts a contract at each SEC_TYPE_LIST tag. These contracts report SEC_TYPE_LIST through
   * getCurrency, so leg matching and the type filters read that field.
   */
  public static final ContractFilter namedTagFilter = new ContractFilter() {
    @Override
    public boolean accept(Object obj) {
      return acceptType((FieldTags.FieldTagType) obj);
    }

    public boolean acceptType(FieldTags.FieldTagType prop) {
      return prop == FieldTags.SEC_TYPE_LIST;
    }

    @Override
    public ContractData createContract() {
      return
          new ContractData() {
            @Override
            public String getCurrency() {
              return FieldTags.SEC_TYPE_LIST.get(this);
            }
          };
    }
  };

  public static class SecTypeFilter implements ObjectFilter {
    public final SecType secType;

    public SecTypeFilter(SecType secType) {
      this.secType = secType;
    }

    @Override
    public boolean accept(Object obj) {
      if (!(obj instanceof ContractData))
        return false;
      ContractData d = (ContractData) obj;

      return StringUtils.areEqual(secType, SecType.fromCode(d.getCurrency()));
    }

  }

  /**
   * Accepts ContractData coded as a bag whose symbol parses to the given derivative type and that
   * has no filter value. This leaves out the template legs inserted by addSpreadLeg.
   */
  public static final class PrimaryExchangeFilter implements ObjectFilter {
    public final DerivativeType exchange;

    public PrimaryExchangeFilter(DerivativeType exchange) {
      this.exchange = exchange;
    }

    @Override
    public boolean accept(Object obj) {
      if (!(obj instanceof ContractData))
        return false;
      ContractData d = (ContractData) obj;
      DerivativeType exchange = DerivativeType.fromCode(d.getSymbol());
      SecType secType = SecType.fromCode(d.getCurrency());
      return StringUtils.areEqual(SecType.BAG, secType) &&
          StringUtils.areEqual(this.exchange, exchange)
          && !d.hasFilterValue();
    }
  }
}
