package quoteinfo

import atws.activity.contractdetails.quoteinfopermission.IQuoteInfoPermissionItem

/** What the quote information sheet shows: its rows, in order. */
class QuoteInfoModel(val items: List<IQuoteInfoPermissionItem>)
