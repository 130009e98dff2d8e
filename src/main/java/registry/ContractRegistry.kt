package registry

import java.util.concurrent.ConcurrentHashMap

/**
 * The session's contracts by conid; emptied when a new session logs in.
 */
object ContractRegistry : ConcurrentHashMap<String, Any>()
