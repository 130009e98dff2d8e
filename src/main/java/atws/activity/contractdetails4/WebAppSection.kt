/*
 * Holds one web section's caption and tag, as read from descriptor JSON.
 */
package atws.activity.contractdetails4

data class WebAppSection(val name: String, val tag: String)
