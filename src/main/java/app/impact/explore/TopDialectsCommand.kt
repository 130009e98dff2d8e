package app.impact.explore

import app.tagging.FieldTags
import atws.impact.explore.ExploreTopDialects
import text.StringUtils
import melneno.BaseDialog

/**
 * Top dialect request, tagged with the industry when one is given.
 */
class TopDialectsCommand(industry: String?, subType: ExploreTopDialects) : BaseDialog(subType.codeName()) {
    init {
        // Null or empty industry values are left off, so the request is sent untagged.
        if (StringUtils.isNotEmpty(industry)) addTag(FieldTags.INDUSTRY.withValue(industry))
    }
}
