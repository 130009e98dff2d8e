package atws.impact.account.details

import account.Account2
import org.json.JSONArray
import org.json.JSONObject

/**
 * The account details the backend sends in ACCOUNT_DETAILS (JSON): sections, each with a title,
 * the figures shown at once and those shown on request:
 * {"sections": [{"title": .., "entries": [figure, ..], "hidden": [figure, ..]}, ..]}, a figure being
 * {"name", "value", "rawValue", "flags": [..], "annotation": {"type", "count", "property", "subtitle"}}.
 */
class AccountDetailsModel(val sections: List<Section>) {

    class Section(val title: String?, val entries: List<Entry>, val hiddenEntries: List<Entry>)

    class Entry(val name: String?, val value: String, val rawValue: String?, val flags: List<String>, val account: Account2?)

    object Parser {
        @JvmStatic
        fun parse(json: JSONObject): AccountDetailsModel {
            val sections = json.optJSONArray("sections")
            return AccountDetailsModel(objects(sections).map { s ->
                Section(s.optString("title", null), objects(s.optJSONArray("entries")).map(::entry),
                    objects(s.optJSONArray("hidden")).map(::entry))
            })
        }

        private fun entry(e: JSONObject): Entry {
            val flags = e.optJSONArray("flags")
            val annotation = e.optJSONObject("annotation")
            return Entry(e.optString("name", null), e.optString("value"), e.optString("rawValue", null),
                (0 until (flags?.length() ?: 0)).map { flags!!.optString(it) },
                annotation?.let {
                    Account2(it.optString("type", null), it.optInt("count"), it.optString("property", null), it.optString("subtitle", null))
                })
        }

        private fun objects(array: JSONArray?): List<JSONObject> =
            (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }
    }
}
