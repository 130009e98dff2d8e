package atws.shared.auth.token

import atws.shared.persistent.AppConfig
import region.RegionCode

/**
 * The partner regions whose bank authenticates the users (the default region has none): the region code that
 * the settings store, the bank app that may be installed for it, and the prefix of the region's access tokens.
 * The current region is the one stored in the settings (see AppConfig.detectRegion).
 */
class AuthProvider private constructor(
    val id: String,
    private val regionCode: String,
    private val displayName: String,
    private val tokenPrefix: String,
    private val impact: Boolean
) {

    fun regionCode(): String = regionCode

    fun region(): String = regionCode

    fun getRegion(): String = regionCode

    fun displayName(): String = displayName

    /** The token prefix that marks a session of this region. */
    fun token(): String = tokenPrefix

    /** A region of the impact (partner bank) build. */
    fun isImpactRegion(): Boolean = impact

    /** The shared access signature sent with a login of a development build: the region's token prefix. */
    fun getSasToken(): String = tokenPrefix

    /** Name of the provider for the OAuth flow: the region, marked for linking and for the test environment. */
    fun providerName(forLinking: Boolean, isProdEnvironment: Boolean): String =
        id + (if (forLinking) "-link" else "") + (if (isProdEnvironment) "" else "-test")

    override fun toString(): String = "AuthProvider[$id/$regionCode]"

    /** Finds the provider that authentication parameters name (their text holds its id or region). */
    object REGISTRY {
        fun find(params: Any?): AuthProvider {
            val text = params?.toString()?.lowercase() ?: return current()
            val words = text.split(Regex("[^a-z0-9]+"))
            return all().firstOrNull { text.contains(it.id) || words.contains(it.regionCode.lowercase()) } ?: current()
        }
    }

    companion object {
        private val DEFAULT = AuthProvider("default", "US", "Default", "", false)
        private val UAE = AuthProvider("uae", "AE", "United Arab Emirates", "AE.", true)
        private val AUSTRALIA = AuthProvider("australia", "AU", "Australia", "AU.", true)
        private val ALL = listOf(UAE, AUSTRALIA)

        /** The partner regions. */
        @JvmStatic
        fun all(): List<AuthProvider> = ALL

        @JvmStatic
        fun allProviders(): List<AuthProvider> = ALL

        @JvmStatic
        fun uae(): AuthProvider = UAE

        @JvmStatic
        fun australia(): AuthProvider = AUSTRALIA

        @JvmStatic
        fun getAustraliaRegion(): AuthProvider = AUSTRALIA

        /** The region without a partner bank. */
        @JvmStatic
        fun defaultProvider(): AuthProvider = DEFAULT

        /** Users of an earlier build had the first partner region. */
        @JvmStatic
        fun upgradeDefault(): AuthProvider = UAE

        @JvmStatic
        fun byRegion(code: RegionCode?): AuthProvider? = ALL.firstOrNull { it.regionCode == code?.code }
            ?: if (code?.code == DEFAULT.regionCode) DEFAULT else null

        /** The region stored in the settings; the default region when none is stored. */
        @JvmStatic
        fun current(): AuthProvider {
            val saved = AppConfig.instance?.partnerRegion
            return if (saved.isNullOrEmpty()) DEFAULT else byRegion(RegionCode(saved)) ?: DEFAULT
        }

        @JvmStatic
        fun instance(): AuthProvider = current()

        @JvmStatic
        fun getUserRegion(): AuthProvider = current()

        @JvmStatic
        fun partnerRegion(): AuthProvider = current()

        /** The region a development build simulates a partner session with. */
        @JvmStatic
        fun simulatedRegion(): AuthProvider = if (current() == DEFAULT) UAE else current()

        /** The region of an access token, by its prefix; the default region for other tokens. */
        @JvmStatic
        fun fromToken(token: Any?): AuthProvider {
            val text = token?.toString() ?: return DEFAULT
            return ALL.firstOrNull { text.startsWith(it.tokenPrefix) } ?: DEFAULT
        }
    }
}
