package registry

import java.util.concurrent.ConcurrentHashMap

/**
 * The session's currency data by currency; emptied when a new session logs in.
 */
object CurrencyDataRegistry : ConcurrentHashMap<String, Any>()
