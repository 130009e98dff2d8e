/*
 * Immutable header fields of a list, plus its instruments, each identified by conid, company name
 * and symbol.
 */
package valrelio

data class ValreLioDataModel(
    val id: String,
    val name: String,
    val description: String,
    val source: String,
    val image: String,
    val instruments: List<ValreLioInstrument>
) {
    class ValreLioInstrument(val conid: Int, val companyName: String, val symbol: String)
}
