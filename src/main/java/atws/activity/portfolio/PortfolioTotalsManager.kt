package atws.activity.portfolio

import portfolio.Partition
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands the portfolio totals (the account's partition: net liquidation, daily and unrealized PnL,
 * ...) to the screens that show them. Each listener registers with the partition field flags it
 * reads; [getFlags] is the union the totals are asked for. The last partition is kept, so a screen
 * that appears later can show it at once, until [cleanup] (a new login) drops it.
 */
object PortfolioTotalsManager {

    /** Told about every new totals partition, on the thread that delivers it. */
    interface PortfolioTotalsListener {
        fun onPortfolioTotals(partition: Partition)

        /** The kept totals were dropped; fromCache tells whether they were cached ones. */
        fun onTotalsReset(fromCache: Boolean) {}

        /** Totals are now shown or hidden. */
        fun onVisibilityChanged(visible: Boolean) {}
    }

    private val listeners = ConcurrentHashMap<PortfolioTotalsListener, List<String>>()

    @Volatile
    private var lastPartition: Partition? = null

    @Volatile
    private var visible: Boolean? = null

    @JvmStatic
    fun addListener(listener: PortfolioTotalsListener, flags: List<String>) {
        listeners[listener] = flags
    }

    @JvmStatic
    fun removeListener(listener: PortfolioTotalsListener) {
        listeners.remove(listener)
    }

    /** The partition field flags that the registered listeners read. */
    @JvmStatic
    fun getFlags(): Set<String> = listeners.values.flatten().toSet()

    @JvmStatic
    fun getLastPartition(): Partition? = lastPartition

    /** Whether totals are shown: null until the first partition with data arrived. */
    @JvmStatic
    fun isVisible(): Boolean? = visible

    /** Takes a new totals partition from the account data and passes it on to every listener. */
    @JvmStatic
    fun onPartition(partition: Partition) {
        lastPartition = partition
        val wasVisible = visible == true
        if (partition.data != null) {
            visible = true
        }
        listeners.keys.forEach {
            if (!wasVisible && visible == true) {
                it.onVisibilityChanged(true)
            }
            it.onPortfolioTotals(partition)
        }
    }

    /**
     * Drops the last totals (a new session begins); [full] also forgets whether totals are shown.
     * Listeners stay registered: their screens remove them.
     */
    @JvmStatic
    fun cleanup(full: Boolean) {
        val hadTotals = lastPartition != null
        lastPartition = null
        if (full) {
            visible = null
        }
        if (hadTotals) {
            listeners.keys.forEach { it.onTotalsReset(false) }
        }
    }
}
