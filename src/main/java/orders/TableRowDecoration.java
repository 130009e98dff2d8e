/*
 * Decodes a message's tag-to-values content into one BaseRequest per order row, and holds the
 * named field descriptors used for that. parseOrders walks each tag's value list and puts the i-th
 * value into the i-th order, so values of different tags line up by position. Each value is parsed
 * first by the OrderCommandBase registered for its tag in fieldsByTag, then by the FieldTags tag
 * type, then by the FieldTags string field. Values that none of these parse are dropped. The
 * static constants pair a display name with a FieldTags tag.
 */
package orders;

import app.tagging.ContractParser;
import app.tagging.FieldTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.FieldParser;
import utils.Logger2;

import messages.BaseRequest;
import messages.FieldData;
import messages.FieldDataFactory;
import messages.FixMessage;

public abstract class TableRowDecoration {
 
 

 /**
  * Read by parseOrders to find a tag's parser. Registering a second field with the same tag
  * replaces the first, as HashMap.put does.
  */
 public static  final  Map fieldsByTag = new HashMap();

 public static void registerField(OrderCommandBase field){
  fieldsByTag.put(field.getTag(),field);
 }

 /**
  * Each constant pairs a display name with a FieldTags tag; parseOrders uses one only once it is
  * in fieldsByTag.
  */
 public static final OrderCommandBase	ORDER_ID_FIELD	 		=	new OrderCommandBase("order id",         	FieldTags.ORDER_ID		);
 public static final OrderCommandBase	PARENT_ID_FIELD	 		=	new OrderCommandBase("parent id",        	FieldTags.PARENT_ID		);
 public static final OrderCommandBase	SIDE_FIELD				=	new OrderCommandBase("side",				FieldTags.SIDE			);
 public static final OrderCommandBase	SIZE_FIELD				=	new OrderCommandBase("size",				FieldTags.SIZE			);
 public static final OrderCommandBase	SYMBOL_FIELD			=	new OrderCommandBase("symbol",				FieldTags.SYMBOL			);
 public static final OrderCommandBase	CONIDEX_FIELD			=	new OrderCommandBase("conidex",				FieldTags.CONIDEX			);
 public static final OrderCommandBase	DESCRIPTION1_FIELD 		=	new OrderCommandBase("description1",     	FieldTags.DESCRIPTION1	);

 public static final OrderCommandBase	DESCRIPTION2_FIELD	 	=	new OrderCommandBase("description2",     	FieldTags.DESCRIPTION2	);
 public static final OrderCommandBase	CONTRACT_SORT_KEY_FIELD	=	new OrderCommandBase("contract_sort_key",	FieldTags.CONTRACT_SORT_KEY);
 public static final OrderCommandBase	ORDER_DETAILS_SHORT_FIELD=	new OrderCommandBase("order_details_short",	FieldTags.ORDER_DETAILS_SHORT);
 public static final OrderCommandBase	LISTING_EXCHANGE_FIELD 	=	new OrderCommandBase("listingExchange",     FieldTags.LISTING_EXCHANGE);
 public static final OrderCommandBase	COMPANY_FIELD 			=	new OrderCommandBase("company",             FieldTags.COMPANY);
 public static final OrderCommandBase	SECURITY_TYPE_FIELD		=	new OrderCommandBase("security type",		FieldTags.SECURITY_TYPE);
 public static final OrderCommandBase	FORMATTED_LIMIT_PRICE_FIELD=	new OrderCommandBase("formatted limit price",		FieldTags.FORMATTED_LIMIT_PRICE);
 public static final OrderCommandBase	FORMATTED_AUX_PRICE_FIELD=	new OrderCommandBase("formatted aux price",		FieldTags.FORMATTED_AUX_PRICE);


 public static final OrderCommandBase	TIME_IN_FORCE_FIELD	 	=	new OrderCommandBase("time in force",		FieldTags.TIME_IN_FORCE);
 public static final OrderCommandBase	DESCRIPTION_FIELD		=	new OrderCommandBase("description",			FieldTags.DESCRIPTION);
 public static final OrderCommandBase	ORDER_TIME_FIELD		=	new OrderCommandBase("order time",			FieldTags.ORDER_TIME);
 public static final OrderCommandBase	ORDER_ACTION_FIELD		=	new OrderCommandBase("order action",		FieldTags.ORDER_ACTION);
 public static final OrderCommandBase	ORDER_TYPE_FIELD		=	new OrderCommandBase("order type",			FieldTags.ORDER_TYPE);
 public static final OrderCommandBase	ORDER_SUBTYPE_FIELD		=	new OrderCommandBase("order subtype",		FieldTags.ORDER_SUBTYPE);
 public static final OrderCommandBase	CUM_FILL_FIELD			=	new OrderCommandBase("cum fill",			FieldTags.CUM_FILL);


 public static final OrderCommandBase	FG_COLOR_FIELD			=	new OrderCommandBase("fg color",			FieldTags.FG_COLOR);
 public static final OrderCommandBase	BG_COLOR_FIELD			=	new OrderCommandBase("bg color",			FieldTags.BG_COLOR);
 public static final OrderCommandBase	AVAIL_CHART_PERIODS_FIELD =	new OrderCommandBase("avail chart periods",	FieldTags.AVAIL_CHART_PERIODS);
 public static final OrderCommandBase	AVG_PRICE_FIELD			=	new OrderCommandBase("avg price",			FieldTags.AVG_PRICE);
 public static final OrderCommandBase	LAST_PRICE_FIELD		=	new OrderCommandBase("last price",			FieldTags.LAST_PRICE);
 /**
  * Shares the display name "last price" with LAST_PRICE_FIELD but carries a different tag.
  */
 public static final OrderCommandBase	LAST_PRICE_ALT_FIELD	=	new OrderCommandBase("last price",			FieldTags.LAST_PRICE_ALT);
 public static final OrderCommandBase	ORDER_STATUS_FIELD		=	new OrderCommandBase("order status",		FieldTags.ORDER_STATUS);
 public static final OrderCommandBase	HALTED_CONTRACT_FIELD	=	new OrderCommandBase("halted contract",		FieldTags.HALTED_CONTRACT);
 public static final OrderCommandBase	DESCRIPTION4_FIELD	 	=	new OrderCommandBase("description4",     	FieldTags.DESCRIPTION4	);

 public static final OrderCommandBase	BID_PRICE_FIELD			=	new OrderCommandBase("bid_price",			FieldTags.BID_PRICE);
 public static final OrderCommandBase	ASK_PRICE_FIELD			=	new OrderCommandBase("ask_price",			FieldTags.ASK_PRICE);
 public static final OrderCommandBase	MARKET_DATA_AVAILABILITY_FIELD =	new OrderCommandBase("market_data_availability",	FieldTags.MARKET_DATA_AVAILABILITY);
 public static final OrderCommandBase	PRICE_RENDERING_HINT_FIELD =	new OrderCommandBase("price_rendering_hint",	FieldTags.PRICE_RENDERING_HINT);

 public static final OrderCommandBase	OI_ORDER_ACTION_FIELD =	new OrderCommandBase("oi_order_action",	FieldTags.OI_ORDER_ACTION);
 public static final OrderCommandBase	EXIT_STRATEGY_TOOL_AVAILABILITY_FIELD =	new OrderCommandBase("exit_strategy_tool_availability",	FieldTags.EXIT_STRATEGY_TOOL_AVAILABILITY);
 public static final OrderCommandBase	IS_EVENT_TRADING_FIELD =	new OrderCommandBase("is_event_trading",	FieldTags.IS_EVENT_TRADING);

 public static final OrderCommandBase	MFUND_BUY_LEG_CONIDEX_FIELD =	new OrderCommandBase("mfund_buy_leg_conidex",	FieldTags.MFUND_BUY_LEG_CONIDEX);
 public static final OrderCommandBase	MFUND_BUY_LEG_SYMBOL_FIELD =	new OrderCommandBase("mfund_buy_leg_symbol",	FieldTags.MFUND_BUY_LEG_SYMBOL);

 public static List parseOrders(FixMessage request){
  List orders = new ArrayList();
  // A message with no order id values yields an empty list, so no rows are ever built from other
  // tags alone.
  if(Logger2.isEmpty(FieldDataFactory.getValues(FieldTags.ORDER_ID.getTag(),request.getContent()))) return orders;
  // Maps each tag to its list of values, one value per order row.
  FieldData fieldData = FieldDataFactory.getFieldMap(request.getContent());
  // Tag order does not matter, because a value's row comes from its index i.
  for(Integer tag : fieldData.keySet()){
   List<String> values = fieldData.get(tag);
   // A tag with no value list is skipped.
   if(values==null) continue;
   int size = values.size();
   for(int i=0;i<size;i++){
    BaseRequest order;
    // Rows are created on demand in index order: because i counts up from 0, row i is added
    // exactly when the list holds i rows. Example: ORDER_ID [1, 2] and SIDE [B] give two orders,
    // the first with id 1 and side B, the second with id 2 only.
    if(orders.size()<(i+1)){
     order = new BaseRequest("");
     orders.add(order);
    } else {
     order = (BaseRequest)orders.get(i);
    }
    String value = values.get(i);
    // Lookup order: the registered OrderCommandBase first, then the FieldTags tag type, then the
    // FieldTags string field.
    FieldParser ofp = (OrderCommandBase)fieldsByTag.get(tag);
    ContractParser fi;
    if(ofp!= null)
     fi = ofp.parse(value);
    else {
     FieldTags.FieldTagType ftt = FieldTags.getTagType(tag);
     if (ftt != null)
      fi = ftt.parse(value);
     else {
      FieldTags.StringField sf = FieldTags.getStringField(tag);
      if (sf != null)
       fi = sf.parse(value);
      else
       fi = null;
     }
    }
    // A null parse result adds nothing, though the row it would fill has already been created.
    if(fi!=null)
     order.addField(fi);
   }

  }
  return orders;
 }
}
