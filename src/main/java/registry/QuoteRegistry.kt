package registry

import java.util.concurrent.ConcurrentHashMap

/**
 * The session's quotes by key; emptied when a new session logs in.
 */
object QuoteRegistry : ConcurrentHashMap<String, Any>()
