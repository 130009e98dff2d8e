package atws.shared.util

import android.util.Pair
import atws.shared.app.AppFlags
import atws.shared.auth.token.AuthProvider
import app.navigation.NavigationHub
import utils.Logger
import utils.Logger2

abstract class BankAppDetector {

    companion object {

        private val logger = Logger("HsbcUtils.")

        /** Default banking app package names */
        private val packageNames = arrayOf(
                "ae.hsbc.hsbcuae",
                "ae.hsbc.hsbcuae.cert",
                "ae.hsbc.hsbcuae.cert.release"
        )

        /** Banking app package names per provider */
        private val providerPackages: Map<AuthProvider, Array<String>> = mapOf(
            AuthProvider.uae() to packageNames,
            AuthProvider.australia() to arrayOf(
                "au.com.hsbc.hsbcaustralia",
                "au.com.hsbc.hsbcaustralia.cert",
                "au.com.hsbc.hsbcaustralia.release"
            )
        )

        /**
         * Get the default bank app package names
         */
        fun getPackageNames(): Array<String> = packageNames

        /**
         * Is the banking app of the current provider installed.
         *
         * Falls back to the default package names when the current provider has none.
         */
        @JvmStatic
        fun isBankAppInstalled(): Boolean {
            val packageManager = NavigationHub.getPortfolioIntents().context.packageManager

            val currentProvider = AuthProvider.current()

            // Providers missing from the map use the default list, which is the same array
            // registered for uae().
            val currentPackages = getProviderPackages()[currentProvider] ?: getPackageNames()

            for (packageName in currentPackages) {
                val intent = packageManager.getLaunchIntentForPackage(packageName)
                // A package counts as installed when its launch intent resolves. The first match
                // returns, and later packages are not queried.
                if (BaseUIUtil.canResolveIntent(intent)) {
                    return true
                }
            }

            return false
        }

        /**
         * Pairs the configured provider id with the provider of that id from the given list, if any.
         */
        @JvmStatic
        fun findInstalledProvider(providers: List<AuthProvider>): Pair<String?, AuthProvider?> {
            val providerId = AppFlags.getProviderId()
            // Without a configured id the provider is always null. If several providers share the
            // id, the first one in the list wins.
            val provider = if (providerId != null) {
                providers.firstOrNull { p -> Logger2.isEqual(p.id, providerId) }
            } else {
                null
            }
            return Pair(providerId, provider)
        }

        fun getProviderPackages(): Map<AuthProvider, Array<String>> = providerPackages

        /**
         * Get list of all installed banking apps across all providers.
         */
        @JvmStatic
        fun getInstalledProviders(): List<AuthProvider> {
            val packageManager = NavigationHub.getPortfolioIntents().context.packageManager
            // Unlike isBankAppInstalled there is no fallback, so providers missing from the map
            // are never returned. The linked set keeps the map's insertion order, so uae() comes
            // before australia().
            return getProviderPackages().keys.filterTo(mutableSetOf()) { provider ->
                getProviderPackages()[provider].orEmpty().any { packageName ->
                    BaseUIUtil.canResolveIntent(packageManager.getLaunchIntentForPackage(packageName))
                }
            }.toList()
        }
    }
}
