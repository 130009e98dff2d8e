/*
 * Derives the user's auth region from the primary client token and answers feature checks from it,
 * some of which also need access rights from UarDataManager. The region is cached after the first
 * lookup. clearRegion drops the cached value, so the next read of region calls loadRegion again.
 */
package atws.shared.app

import accessright.UarDataManager
import atws.shared.auth.token.AuthProvider
import atws.shared.uar.UserAccessRight
import auth.AuthToken
import control.AllowedFeatures
import text.StringUtils
import utils.Logger
import utils.MacAddressProvider

object FeatureManager {
    private val logger = Logger("AcmeFeatureManager:")

    /** The manager itself, for callers that reach it as FeatureManager.instance. */
    @JvmStatic
    val instance: FeatureManager
        get() = this

    /**
     * Null until loadRegion runs, and null again after clearRegion.
     */
    private var cachedRegion: AuthProvider? = null

    val region: AuthProvider
        get() = cachedRegion ?: loadRegion()

    /**
     * It is dependent also from UAR
     *
     * @return true if financial is enabled.
     */
    val isFinancialEnabled: Boolean
        get() {
            return region == AuthProvider.partnerRegion() && UarDataManager.instance.run {
                hasAccessRight(UserAccessRight.FINANCIAL_OUTBOUND) || hasAccessRight(UserAccessRight.FINANCIAL_INBOUND)
            }
        }

    /**
     * isRegionToken and isAuthRegion run the same check.
     */
    val isRegionToken: Boolean
        get() = region == AuthProvider.partnerRegion()

    val isAuthRegion: Boolean
        get() = region == AuthProvider.partnerRegion()

    /**
     * Unlike isFinancialEnabled, only the outbound right counts here.
     */
    val isFinancialOutboundEnabled: Boolean
        get() = region == AuthProvider.partnerRegion() && UarDataManager.instance.hasAccessRight(UserAccessRight.FINANCIAL_OUTBOUND)

    fun clearRegion() {
        cachedRegion = null
    }

    fun loadRegion(): AuthProvider {
        // A null at any step in this chain leaves the token null.
        val token = BaseClient.getInstance().tokenManager?.user?.loadedTokenData?.getPrimaryToken()?.getClientToken()
        // An empty token in a secure partner session is replaced by the simulated region's token
        // before the region is resolved.
        val tokenWithSimulatedPartner = if (StringUtils.isEmpty(token) && MacAddressProvider.getInstance().isSecure && AllowedFeatures.isPartnerSession()) {
            AuthProvider.simulatedRegion().token()
        } else token

        // Caches the result as a side effect, so calling this directly also refreshes region.
        return AuthProvider.fromToken(AuthToken(tokenWithSimulatedPartner)).also {
            logger.log("setRegion:: $it", true)
            cachedRegion = it
        }
    }

}
