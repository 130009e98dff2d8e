package atws.impact.login

import android.net.Uri

/**
 * Partner login: the launcher hands the partner's deep link here, and its login token goes into the
 * link's params as "tk".
 */
object PartnerLoginLogic {

    fun interface DeepLinkParser {
        fun parse(data: Uri, params: MutableMap<String, String?>)
    }

    @JvmField
    val deepLinkParser = DeepLinkParser { data, params -> HsbcLoginLogic.extractToken(data, params) }
}
