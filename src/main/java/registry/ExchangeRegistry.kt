package registry

import java.util.concurrent.ConcurrentHashMap

/**
 * The session's exchanges by code; emptied when a new session logs in.
 */
object ExchangeRegistry : ConcurrentHashMap<String, Any>()
