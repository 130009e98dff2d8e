/*
 * Formats a chain row's volume and average volume as one "volume/average" cell, with "-" for an
 * empty side and null when both are empty; for example, an empty volume and an average of "1.2K"
 * give "-/1.2K".
 */
package atws.impact.options

import android.view.View
import atws.app.R
import control.Record
import text.StringUtils

/**
 * Column that shows volume and average volume values together
 */
class AverageVolumeColumn(view: View?) : ImpactOptionChainFragment.ValueColumn(R.string.VOLUME_AVG, view!!) {

    override fun formatValue(record: Record): String? {
        val volume = record.volume()
        val averageVolume = record.avgVolume()

        return when {
            StringUtils.isEmpty(volume) && StringUtils.isEmpty(averageVolume) -> null
            StringUtils.isEmpty(volume) -> "-/" + averageVolume
            else -> volume + "/" + if (StringUtils.isEmpty(averageVolume)) "-" else averageVolume
        }
    }
}
