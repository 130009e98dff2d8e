/*
 * Turns an algo configuration reply into a lookup of algos by id plus a list of the same algos in
 * reply order. fromResponse reads the contract key and the JSON text from the message fields.
 * parseAlgos then builds each Algo, with its AlgoParameter entries sorted by guiRank through
 * rankComparator, and the constructor copies the resulting map and list. Each AlgoParameter turns
 * its enabledConditions strings into AlgoCondition objects. Callers read the algos back through
 * getAlgo and getAlgos.
 */
package orders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import messages.FixMessage;
import app.contracts.ConidExchange;
import app.tagging.FieldTags;
import text.StringUtils;
import utils.Logger2;
import utils.MarginConfig;

public class AlgoConfigResponse {

  public final ConidExchange account;
  public final Map algosById;
  public final Collection algos;

  /**
   * Copies the map and collection into new containers, so later changes to the caller's containers
   * do not reach this response; the Algo objects themselves are shared, not copied.
   */
  public AlgoConfigResponse(ConidExchange account, Map algosById, Collection algos) {
    this.account = account;
    this.algosById = new HashMap(algosById);
    this.algos = new ArrayList(algos);
  }

  /**
   * Reads the top-level "algos" array; when it is absent or not an array, the error is logged and
   * an empty config is returned. Text that is not a JSON object throws JSONException, which
   * fromResponse catches. The list keeps every algo in reply order, while the map keeps only the
   * last algo for a repeated id: two entries with id "x" give two list items but one map entry.
   */
  public static MarginConfig parseAlgos(String algosJson) throws JSONException {
    Map algosTmp = new HashMap();
    Collection algosList = new ArrayList();
    JSONArray algosJsonArr = new JSONObject(algosJson).optJSONArray("algos");
    if (algosJsonArr != null) {
      for (int i = 0; i < algosJsonArr.length(); ++i) {
        // One entry that is not a JSON object makes getJSONObject throw, which fails the whole
        // parse rather than skipping that entry.
        JSONObject algoJson = algosJsonArr.getJSONObject(i);
        String id = algoJson.optString("id");
        String name = algoJson.optString("name");
        String description = algoJson.optString("description");

        List params = new ArrayList();
        JSONArray paramsJson = algoJson.optJSONArray("parameters");
        if (paramsJson != null) {
          for (int j = 0; j < paramsJson.length(); ++j) {
            params.add(new AlgoParameter(paramsJson.getJSONObject(j)));
          }
        }
        // Sorts ascending by guiRank, and Collections.sort is stable: ranks 3, 1, 3 come out as 1
        // and then both 3s in reply order. A parameter without guiRank reads as 0.
        Collections.sort(params, rankComparator);

        Algo algo = new Algo(id, name, description, params);
        algosTmp.put(id, algo);
        algosList.add(algo);
      }
    } else {
      Logger2.logError("AlgoConfigResponse.parseAlgosJson:incorrect JSON " + algosJson);
    }
    return new MarginConfig(algosTmp, algosList);
  }

  /**
   * A single stateless comparator shared by every parameter sort in parseAlgos.
   */
  public static final AlgoParameterComparator rankComparator = new AlgoParameterComparator();

  /**
   * Any Throwable from parsing is logged and replaced by an empty map and list, so a bad JSON
   * reply still yields a response that carries the account.
   */
  public static AlgoConfigResponse fromResponse(FixMessage response) {
    ConidExchange account = new ConidExchange(FieldTags.CONID_EXCHANGE.read(response.getFields()));
    MarginConfig algosMap;
    try {
      algosMap = parseAlgos(FieldTags.ALGO_CONFIG_JSON.read(response.getFields()));
    } catch (Throwable e) {
      Logger2.logException("Failed to parse ACMESTRAT config", e);
      algosMap = new MarginConfig(Collections.emptyMap(), Collections.emptyList());
    }
    return new AlgoConfigResponse(account, algosMap.getMap(), (Collection) algosMap.getList());
  }

  public static class AlgoParameter {
    public final String id;
    public final String name;
    public final String description;
    public final boolean required;
    public final String valueClassName;
    public final double minValue;
    public final double maxValue;
    public final String defaultValue;
    public final int guiRank;
    public final List legalStrings = new ArrayList();
    public final boolean priceMarketRule;
    public final List enabledConditions = new ArrayList();

    /**
     * Absent keys fall back to org.json defaults: empty strings, false, a guiRank of 0, and
     * Double.MAX_VALUE for both minValue and maxValue. Missing arrays leave legalStrings and
     * enabledConditions empty.
     */
    public AlgoParameter(JSONObject json) {
      id = json.optString("id");
      name = json.optString("name");
      description = json.optString("description");
      required = json.optBoolean("required");
      valueClassName = json.optString("valueClassName");
      minValue = json.optDouble("minValue", Double.MAX_VALUE);
      maxValue = json.optDouble("maxValue", Double.MAX_VALUE);
      defaultValue = json.optString("defaultValue");
      guiRank = json.optInt("guiRank");
      priceMarketRule = json.optBoolean("priceMarketRule");

      {
        JSONArray enabledConditionsArr = json.optJSONArray("enabledConditions");
        if (enabledConditionsArr != null) {
          for (int i = 0; i < enabledConditionsArr.length(); ++i) {
            // Each condition string is parsed on the spot; a malformed one still becomes an
            // AlgoCondition, with an EMPTY order type, rather than failing the parameter.
            enabledConditions.add(new AlgoCondition(enabledConditionsArr.optString(i)));
          }
        }
      }

      {
        JSONArray legalStringsArr = json.optJSONArray("legalStrings");
        if (legalStringsArr != null) {
          for (int i = 0; i < legalStringsArr.length(); ++i) {
            legalStrings.add(legalStringsArr.optString(i));
          }
        }
      }
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    /**
     * Static accessor through which the comparator reads the sort key.
     */
    public static int rankOf(AlgoParameter f) {
      return f.guiRank;
    }

    public boolean isRequired() {
      return required;
    }

    public String getValueClassName() {
      return valueClassName;
    }

    public double getMinValue() {
      return minValue;
    }

    public double getMaxValue() {
      return maxValue;
    }

    public List getLegalStrings() {
      return legalStrings;
    }

    /** @return list of AlgoCondition entries, each an order type combined with a parameter id and value */
    public List getEnabledConditions() {
      return enabledConditions;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AlgoParameter that = (AlgoParameter) o;

      if (!StringUtils.equal(id, that.id)) return false;

      return true;
    }

    @Override
    public String toString() {
      StringBuilder hb = new StringBuilder("id:" + id);
      hb.append(", name:").append(name);
      if (StringUtils.isNotEmpty(description))
        hb.append(", desc:").append(description);
      if (required)
        hb.append(", required");
      if (StringUtils.isNotEmpty(valueClassName))
        hb.append(", className:").append(valueClassName);
      if (!Logger2.isUnset(minValue))
        hb.append(", minV:").append(minValue);
      if (!Logger2.isUnset(maxValue))
        hb.append(", maxnV:").append(maxValue);
      if (!StringUtils.isEmpty(defaultValue))
        hb.append(", defV:").append(defaultValue);
      if (!StringUtils.isZero(guiRank))
        hb.append(", guiRank:").append(guiRank);
      if (!Logger2.isEmpty(legalStrings))
        hb.append(", legalStr:").append(legalStrings);
      if (!StringUtils.isFalse(priceMarketRule))
        hb.append(", priceMktRules:").append(priceMarketRule);
      if (Logger2.isNotEmpty(enabledConditions))
        hb.append(", enabledConditions:").append(enabledConditions);
      return hb.toString();
    }
  }

  public static class Algo {
    public final String id;
    public final String name;
    public final String description;
    /**
     * Holds the list that was passed in, not a copy, so replaceParameters changes it in place.
     */
    public final List parameters;

    public Algo(String id, String name, String description, List parameters) {
      this.id = id;
      this.name = name;
      this.description = description;
      this.parameters = parameters;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public List getParameters() {
      return parameters;
    }

    /**
     * Clears and refills the same list, so anyone holding the result of getParameters sees the new
     * contents. The argument must not be that same list, or clear empties it before addAll runs.
     */
    public void replaceParameters(List filteredParameters) {
      parameters.clear();
      parameters.addAll(filteredParameters);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Algo algo = (Algo) o;

      if (!StringUtils.equal(id, algo.id)) return false;

      return true;
    }

    @Override
    public String toString() {
      StringBuilder hb = new StringBuilder("id:" + id);
      hb.append(", name:").append(name);
      if (StringUtils.isNotEmpty(description))
        hb.append(", desc:").append(description);
      if (!Logger2.isEmpty(parameters))
        hb.append(", params:").append(parameters);
      return hb.toString();
    }
  }

  public static class AlgoParameterComparator implements Comparator {
    /** Orders parameters by their GUI rank. */
    public int compareRank(AlgoParameter o1, AlgoParameter o2) {
      return Integer.compare(AlgoParameter.rankOf(o1), AlgoParameter.rankOf(o2));
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareRank((AlgoParameter) o1, (AlgoParameter) o2);
    }
  }
  
  public static class AlgoCondition {
    public final String text;
    public final OrderTypeToken orderType;
    public final String conditionField;
    public final Boolean valueMatch;
    public final String value;

    // expects "orderType:field:operator:value"
    public AlgoCondition(String value) {
      text = value;
      List values = StringUtils.split(value, ":", true);
      // Exactly four colon-separated parts are needed. Any other count keeps the raw text but sets
      // an EMPTY order type and leaves the field, match flag and value null.
      if (Logger2.isEmpty(values) || values.size() != 4) {
        orderType = OrderTypeToken.EMPTY;
        conditionField = null;
        valueMatch = null;
        this.value = null;
      } else {
        String orderTypeName = (String) values.get(0);
        // An unknown order type name is logged and left as EMPTY, but the other three parts are
        // still kept.
        orderType = OrderTypeToken.findByName(orderTypeName);
        if (StringUtils.isEqual(orderType, OrderTypeToken.EMPTY))
          Logger2.logError("AlgoConfigResponse.AlgoConditions: failed to find Order Type " + orderTypeName);
        conditionField = (String) values.get(1);
        // Set from the operator part: for "X:p:=:no" it is true, and value becomes "no".
        valueMatch = Logger2.matches((String) values.get(2), "=");
        this.value = (String) values.get(3);
      }
    }

    public boolean isDisabled() {
      // True only for an "=" condition whose value matches "no", so "X:p:=:no" counts as disabled.
      return valueMatch && Logger2.matches(value, "no");
    }

    public OrderTypeToken getOrderType() {
      return orderType;
    }

    public String getValue() {
      // Returns the value only for an "=" condition; any other operator gives null.
      return valueMatch ? value : null;
    }

    @Override
    public String toString() {
      // Returns the raw condition string exactly as it was received, even when it was malformed.
      return text;
    }
  }

  public Algo getAlgo(String algoId) {
    // Looks the id up in the copied map; an unknown id gives null.
    return (Algo) algosById.get(algoId);
  }

  @Override
  public String toString() {
    // Writes one algo per line after the account, in the map's iteration order rather than in
    // reply order.
    return account + ":\n" + Logger2.join(new ArrayList(algosById.values()), "\n");
  }

  public Collection getAlgos() {
    return algos;
  }
}
