/*
 * Works out which web sections to show for a record under a given section id, and joins them into
 * one comma-separated string. The user's saved comma list is used when present; otherwise the
 * default widget tags for that id are read from the QD_SECTIONS descriptor JSON. That list is
 * filtered against the sections the record itself lists for the id, and crypto records always get
 * "profile" added. readSections parses the descriptor file; its results also supply the fallback
 * tags.
 */
package atws.activity.contractdetails4

import atws.shared.persistent.UserPersistentStorage
import control.Record
import app.contracts.SecType
import org.json.JSONException
import org.json.JSONObject
import melneno.WebAppDescriptorsMetaData

object ContractDetails4SectionUtils {
    @JvmStatic
    fun joinSectionIds(record: Record, sectionId: String): String {
        // The fold builds "a,b," and the trailing comma is then cut; for example, ["news",
        // "profile"] becomes "news,profile", while an empty list yields "".
        return getVisibleSections(record, sectionId).fold("") { acc, section -> "$acc$section," }
            .let { str -> if (str.length > 1 && str.endsWith(",")) str.substring(0, str.length - 1) else str }
    }

    private fun getVisibleSections(rec: Record, secId: String): List<String> {
        val recordSections = getRecordSections(rec, secId)
        val userSections = getUserSections(secId)
        // Keeps the user's order and drops any section the record does not list; a record with no
        // entry for the id gives an empty list.
        val visibleSections = userSections.filter { sec -> recordSections.contains(sec) }.toMutableList()
        if (!visibleSections.contains("profile") && SecType.isCrypto(rec.secTypeObj())) {
            visibleSections.add("profile")
        }
        return visibleSections
    }

    fun getUserSections(secId: String?): List<String> {
        // A saved string always wins over the descriptor defaults, even if it lists sections
        // absent from the descriptor.
        return (UserPersistentStorage.currentInstance()?.getCd4WebSections(secId))?.split(",") ?: getSectionTags(secId)
    }

    private fun getRecordSections(rec: Record, secId: String) =
        (rec.webSectionsMap()?.get(secId))?.split(",") ?: emptyList()

    private fun getSectionTags(secId: String?) = mutableListOf<String>().apply {
        readSections(secId).forEach { add(it.tag) }
    }

    /**
     * Collects the caption and tag of every widget in each tab whose id equals secId. On a JSON
     * error, whatever was collected before the error is returned, which may be an empty list.
     */
    fun readSections(secId: String?) = mutableListOf<WebAppSection>().apply {
        try {
            val tabs = JSONObject(WebAppDescriptorsMetaData.QD_SECTIONS.readFile()).getJSONArray("tabs")
            for (i in 0 until tabs.length()) {
                val tab = tabs.getJSONObject(i)
                if (tab.getString("id") == secId) {
                    val widgets = tab.getJSONArray("widgets")
                    for (j in 0 until widgets.length()) {
                        val widget = widgets.getJSONObject(j)
                        add(
                            WebAppSection(
                                widget.getString("caption"),
                                widget.getString("tag")
                            )
                        )
                    }
                }
            }
        } catch (e: JSONException) {
            // ignore
        }
    }
}
