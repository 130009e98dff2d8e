/*
 * Holds the reference data of one bond-like contract, with one shared instance per ConidExchange
 * fetched through getInstance. applyUpdate copies each field present in an incoming message into
 * its member and records the old and new value in a change set, leaving absent fields as they
 * were. reset(full) and newUpdateSink clear chosen groups of fields, and newUpdateSink also logs
 * those clears as changes to null. Getters expose the values, and getAsxProduct can swap in a
 * fixed default rule for every instance through the static useDefaultRule switch.
 */
package control;

import static app.marketdata.MarketDataField.*;

import com.connection.fix.FixUtils;
import app.contracts.ConidExchange;
import messages.BaseRequest;
import app.tagging.FieldTags;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;
import utils.Logger2;

public class BondSecurity extends Record2 {

	/**
	 * Shared registry of instances keyed by ConidExchange, so lookups depend on its equals and
	 * hashCode; each single get or put is synchronized on the map itself.
	 */
	public static final Map instances = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Reads first, then re-checks under the map's lock, so two threads racing on one new
	 * conid end up sharing the instance that was stored first.
	 */
	public static BondSecurity getInstance(ConidExchange conid) {
		// This first read takes the map's lock only for the get; the block below locks the same
		// object that Collections.synchronizedMap uses as its mutex, so no other put can slip in
		// between the second get and the put.
		BondSecurity instance = (BondSecurity) instances.get(conid);
		if ( instance == null) {
			synchronized (instances) {
				instance = (BondSecurity) instances.get(conid);
				if ( instance == null) {
					instance = new BondSecurity(conid);
					instances.put(conid, instance);
				}
			}
		}
		return instance;
	}
	
	public String bondField1;
	public String bondField2;
	public String bondField9;
	public String bondField10;
	public String bondField11;
	public String bondField20;
	public String bondField3;
	/**
	 * Starts at Integer.MAX_VALUE, the same value applyUpdate treats as no value received, so
	 * until an update arrives the field reads as unset.
	 */
	public int maxValue = Integer.MAX_VALUE;
	public Boolean bondFlag1;
	public Boolean bondFlag2;
	public String bondField4;
	public String bondField5;
	public String bondField6;
	/**
	 * Stays 0 until an update carries a value, since a primitive cannot be null.
	 */
	public int approximationMultiplier;
	/**
	 * One switch for the whole class: when true, getAsxProduct on any instance returns
	 * defaultBondRule() instead of that instance's own asxProduct.
	 */
	public static boolean useDefaultRule = false;
	public String bondField7;
	public Boolean bondFlag6;
	public String bondField8;
	public Boolean bondFlag3;
	public Boolean bondFlag4;
	public Boolean bondFlag5;
	public String bondField13;
	public String bondField14;
	public String bondField21;
	public JSONObject bondData;
	public JSONObject asxProduct;
	public String bondField22;
	public String bondField23;
	public String settlementMethod;
	public String economicValueRule;
	public String underlying;
	public Boolean requested;
	public Integer bondField12;
	public String[] bondTags;
	public String productCode;
	
	public BondSecurity(ConidExchange conid) {
		super(conid);
	}

	@Override
	public void applyUpdate(BaseRequest frames, MktDataChangesSet updateSet) {
		// Runs the parent's update first with the same frames and change set, then this class's
		// tags in a fixed order.
		super.applyUpdate(frames, updateSet);
		FieldTags.StringField field;
		FieldTags.IntField intField;
		FieldTags.BoolField boolField;
		
		
		// Each block below reads one tag, and only a non-null result counts as present. The change
		// is logged with the old member value before the member is overwritten; swapping those two
		// steps would record the new value as both old and new. Here malformed JSON is logged and
		// skipped, which leaves bondData and the change set untouched, and the later fields still
		// apply.
		String data = (field = FieldTags.BOND_DATA).readString(frames);
		if (data != null) {
			try {
				JSONObject newValue = new JSONObject(data);
				updateSet.updateChange(field.getTag(), FIELD_171, bondData, newValue);
				bondData = newValue;
			}catch (JSONException e){
				Logger2.error("Invalid Bond Data JSON: " + e.getMessage());
			}
		}
		
		data = (field = FieldTags.BOND_FIELD1).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_167, bondField1, data);
			bondField1 = data;
		}
		data = (field = FieldTags.BOND_FIELD2).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_169, bondField2, data);
			bondField2 = data;
		}
		data = (field = FieldTags.BOND_FIELD9).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_166, bondField9, data);
			bondField9 = data;
		}
		data = (field = FieldTags.BOND_FIELD10).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_170, bondField10, data);
			bondField10 = data;
		}
		data = (field = FieldTags.BOND_FIELD11).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_165, bondField11, data);
			bondField11 = data;
		}
		data = (field = FieldTags.BOND_FIELD20).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_168, bondField20, data);
			bondField20 = data;
		}
		data = (field = FieldTags.BOND_FIELD3).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_60, bondField3, data);
			bondField3 = data;
		}
		// For this int tag Integer.MAX_VALUE stands for absent, so a real value equal to it is
		// never applied; the other tags use null for absent.
		int idata = (intField = FieldTags.MAX_VALUE).readInt(frames);
		if (idata != Integer.MAX_VALUE ) {
			updateSet.updateChange(intField.getTag(), FIELD_46, maxValue, idata);
			maxValue = idata;
		}
		// readInteger gives null when the tag is absent; the null check comes before the unboxing
		// into the int member, which would throw on null.
		Integer _idata = (intField = FieldTags.APPROXIMATION_MULTIPLIER).readInteger(frames);
		if (_idata != null ) {
			updateSet.updateChange(intField.getTag(), FIELD_53, approximationMultiplier, _idata);
			approximationMultiplier = _idata;
		}
		Boolean _bdata = (boolField = FieldTags.BOND_FLAG2).readBoolean(frames);
		if (_bdata != null) {
			updateSet.updateChange(boolField.getTag(), FIELD_424, bondFlag2, _bdata);
			bondFlag2 = _bdata;
		}
		_bdata = (boolField = FieldTags.BOND_FLAG1).readBoolean(frames);
		if (_bdata != null) {
			updateSet.updateChange(boolField.getTag(), FIELD_426, bondFlag1, _bdata);
			bondFlag1 = _bdata;
		}
		_bdata = (boolField = FieldTags.BOND_FLAG4).readBoolean(frames);
		if (_bdata != null) {
			updateSet.updateChange(boolField.getTag(), FIELD_451, bondFlag4, _bdata);
			bondFlag4 = _bdata;
		}
		_bdata = (boolField = FieldTags.BOND_FLAG5).readBoolean(frames);
		if (_bdata != null) {
			updateSet.updateChange(boolField.getTag(), FIELD_453, bondFlag5, _bdata);
			bondFlag5 = _bdata;
		}
		data = (field = FieldTags.BOND_FIELD13).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_448, bondField13, data);
			bondField13 = data;
		}
		data = (field = FieldTags.BOND_FIELD14).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_450, bondField14, data);
			bondField14 = data;
		}
		data = (field = FieldTags.BOND_FIELD8).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_470, bondField8, data);
			bondField8 = data;
		}
		data = (field = FieldTags.BOND_FIELD7).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_478, bondField7, data);
			bondField7 = data;
		}
		_bdata = (boolField = FieldTags.BOND_FLAG6).readBoolean(frames);
		if (_bdata != null) {
			updateSet.updateChange(boolField.getTag(), FIELD_578, bondFlag6, _bdata);
			bondFlag6 = _bdata;
		}
		data = (field = FieldTags.BOND_FIELD21).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_471, bondField21, data);
			bondField21 = data;
		}
		// As with bond data, invalid JSON is logged, here together with the raw text, and
		// asxProduct keeps its previous value.
		data = (field = FieldTags.ASX_PRODUCT).readString(frames);
		if ( data != null ) {
			try {
				JSONObject newValue = new JSONObject(data);
				updateSet.updateChange(field.getTag(), FIELD_477, asxProduct, newValue);
				asxProduct = newValue;
			}catch (JSONException e){
				Logger2.error("Invalid ASX Product JSON: " + e.getMessage()+": "+data);
			}
		}
		data = (field = FieldTags.BOND_FIELD22).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_476, bondField22, data);
			bondField22 = data;
		}
		data = (field = FieldTags.BOND_FIELD23).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_474, bondField23, data);
			bondField23 = data;
		}
		data = (field = FieldTags.UNDERLYING).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_475, underlying, data);
			underlying = data;
		}
		data = (field = FieldTags.SETTLEMENT_METHOD).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_479, settlementMethod, data);
			settlementMethod = data;
		}
		data = (field = FieldTags.ECONOMIC_VALUE_RULE).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_480, economicValueRule, data);
			economicValueRule = data;
		}
		_bdata = (boolField = FieldTags.REQUESTED).readBoolean(frames);
		if (_bdata != null) {
			updateSet.updateChange(boolField.getTag(), FIELD_184, requested, _bdata);
			requested = _bdata;
		}
		_idata = (intField = FieldTags.BOND_FIELD12).readInteger(frames);
		if (_idata != null) {
			updateSet.updateChange(intField.getTag(), FIELD_469, bondField12, _idata);
			bondField12 = _idata;
		}
		data = (field = FieldTags.BOND_TAGS).readString(frames);
		if (data != null) {
			// String.split treats the delimiter as a regular expression and drops trailing empty
			// pieces, so a value ending in the delimiter yields no empty last tag.
			String[] tags = data.split(FixUtils.DELIMITER);
			updateSet.updateChange(field.getTag(), FIELD_183, bondTags, tags);
			bondTags = tags;
		}
		data = (field = FieldTags.BOND_FIELD4).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_466, bondField4, data);
			bondField4 = data;
		}
		data = (field = FieldTags.BOND_FIELD5).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_467, bondField5, data);
			bondField5 = data;
		}
		data = (field = FieldTags.BOND_FIELD6).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_468, bondField6, data);
			bondField6 = data;
		}		
		_bdata = (boolField = FieldTags.BOND_FLAG3).readBoolean(frames);
		if (_bdata != null) {
			updateSet.updateChange(boolField.getTag(), FIELD_590, bondFlag3, _bdata);
			bondFlag3 = _bdata;
		}
		data = (field = FieldTags.PRODUCT_CODE).readString(frames);
		if (data != null) {
			updateSet.updateChange(field.getTag(), FIELD_591, productCode, data);
			productCode = data;
		}
	}
	

	/**
	 * Builds a new object on each call, so a caller that changes it affects no other caller; the
	 * literal is well-formed, which leaves the null return as a fallback only.
	 */
	public static JSONObject defaultBondRule(){
		try {
			JSONObject obj = new JSONObject("{\"economic_value_rule_name\":\"aussie90DayBill\","
					+ "\"approximation_multiplier\":\"2465\",\"settlement_method\":\"Cash\"}");
			return obj;
		} catch (JSONException e){
			return null;
		}
	}
	
	public String getUnderlying(){
		return this.underlying;
	}
	
	public JSONObject getAsxProduct() {
		// With useDefaultRule set, the instance's own asxProduct is ignored even when present.
		return useDefaultRule ? defaultBondRule() : asxProduct;
	}
	
	public JSONObject getBondData(){
		return this.bondData;
	}
	
	public String getBondField2(){
		return this.bondField2;
	}
	
	public String getBondField3(){
		return this.bondField3;
	}

	public Boolean isRequested() {
		// An unset flag counts as requested; only an explicit false gives false.
		return (this.requested == null || this.requested);
	}
	
	public String getBondField4() {
		return this.bondField21;
	}

	public String getBondField1() {
		return this.bondField9;
	}

	public String getBondField7() {
		return this.bondField7;
	}

	public Boolean getBondFlag1() {
		return this.bondFlag1;
	}

	public String getSettlementMethod() {
		return this.settlementMethod;
	}

	public String getProductCode() {
		return this.productCode;
	}

	public Boolean getBondFlag2() {
		return this.bondFlag2;
	}

	public String getBondField8() {
		return this.bondField8;
	}

	public String getBondField9() {
		return this.settlementMethod;
	}

	public String getBondField10() {
		return this.economicValueRule;
	}

	@Override
	public void reset(boolean full){
		// The parent reset runs for both kinds; only a full reset clears the fields below. The
		// others, such as bondField1, bondField3, maxValue, approximationMultiplier and bondFlag1,
		// keep their values.
		super.reset(full);
		if(full){
			this.bondData = null;
			this.bondField10 = null;
			this.bondField20 = null;
			this.bondField13 = null;
			this.bondField14 = null;
			this.bondField8 = null;
			this.bondField21 = null;
			this.asxProduct = null;
			this.bondField7 = null;
			this.bondFlag6 = null;
			this.bondField22 = null;
			this.bondField23 = null;
			this.underlying = null;
			this.settlementMethod = null;
			this.economicValueRule = null;
			this.requested = null;
			this.bondField12 = null;
			this.bondTags = null;
			this.bondFlag3 = null;
			this.productCode = null;
		}
	}

	public String getBondField11() {
		return this.productCode;
	}

	@Override
	public MktDataChangesSet newUpdateSink() {
		// Starts from the parent's sink, then clears four fields (bondField13, bondField14,
		// economicValueRule and settlementMethod), so each new sink begins with them unset. A
		// non-empty value is first logged as a change to null, while an empty string is cleared
		// without an entry. For example, settlementMethod "Cash" adds a change from "Cash" to null
		// and the field becomes null.
		MktDataChangesSet sink = super.newUpdateSink();
		if ( StringUtils.isNotEmpty(this.bondField13)) {
			sink.updateChange(FieldTags.BOND_FIELD13.getTag(), FIELD_448, this.bondField13, null);
		}
		this.bondField13 = null;
		if ( StringUtils.isNotEmpty(this.bondField14)) {
			sink.updateChange(FieldTags.BOND_FIELD14.getTag(), FIELD_450, this.bondField14, null);
		}
		this.bondField14 = null;
		if ( StringUtils.isNotEmpty(this.economicValueRule)) {
			sink.updateChange(FieldTags.ECONOMIC_VALUE_RULE.getTag(), FIELD_480, this.economicValueRule, null);
		}
		this.economicValueRule = null;
		if ( StringUtils.isNotEmpty(this.settlementMethod)) {
			sink.updateChange(FieldTags.SETTLEMENT_METHOD.getTag(), FIELD_479, this.settlementMethod, null);
		}
		this.settlementMethod = null;
		return sink;
	}

	public Integer getBondField12() {
		return this.bondField12;
	}

	public String getBondField13() {
		return this.bondField13;
	}

	public String getBondField14() {
		return this.bondField14;
	}

	public String getBondField15() {
		return this.bondField10;
	}

	public String getBondField16() {
		return this.bondField5;
	}

	public String getBondField17() {
		return this.bondField6;
	}

	public String getBondField18() {
		return this.bondField11;
	}
	
	public String getAsxString(String key){
		// Goes through getAsxProduct, so the default rule applies when useDefaultRule is set.
		// Returns null when there is no product or when getString throws, as for a missing key;
		// the exception is swallowed.
		JSONObject asxProduct = getAsxProduct();
		if ( asxProduct == null){
			return null;
		}
		String result = null;
		try {
			result = asxProduct.getString(key);
		} catch (JSONException e) {}
		
		return result;
	}

	public String getNestedString(String ...keys) {
		// Walks bondData through every key but the last as nested objects, then reads the last key
		// as a string. For keys ("a","b","c") it reads bondData.a, then its b, then that object's
		// c, and any missing level or failing read gives null. With no bondData it returns null
		// before looking at keys; otherwise, calling with no keys throws
		// ArrayIndexOutOfBoundsException, because the last key is taken outside the try.
		JSONObject obj = this.bondData;
		if ( obj == null){
			return null;
		}
		String result = null;
		String finalKey = keys[keys.length-1];
		try {
			if ( keys.length > 1){
				for(int i = 0 ; i < (keys.length - 1) ; i++){
					obj = obj.getJSONObject(keys[i]);				
				}
			}
			result = obj.getString(finalKey);
		} catch (JSONException e) {}
		
		return result;
	}

	/**
	 * @return the maxValue
	 */
	public int getMaxValue() {
		return this.maxValue;
	}

	public String getBondField19() {
		return this.bondField4;
	}
	
	/**
	 * @return the approximationMultiplier
	 */
	public int getApproximationMultiplier() {
		return this.approximationMultiplier;
	}

	/**
	 * @return the bondFlag3
	 */
	public Boolean getBondFlag3() {
		return this.bondFlag3;
	}

	@Override
	public String getResolvedSymbol() {
	    // A non-empty bondField7 wins as the symbol; null or empty falls back to the parent's
	    // symbol.
	    if (StringUtils.isNotEmpty(getBondField7())) {
	        return getBondField7();
	    }
		return super.getResolvedSymbol();
	}

	public String getBondField20() {
		return this.bondField20;
	}

	public Boolean getBondFlag4() {
		return this.bondFlag4;
	}

	public Boolean getBondFlag5() {
		return this.bondFlag5;
	}

	public String[] getBondTags() {
		return this.bondTags;
	}

	public Boolean getBondFlag6() {
		return this.bondFlag6;
	}
}
