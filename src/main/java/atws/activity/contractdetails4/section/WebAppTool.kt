package atws.activity.contractdetails4.section

import control.Record

/**
 * A native tool that a contract details web app opens for one of its resources: the resource, the
 * handlers of its providers, and the title and record it shows.
 */
abstract class WebAppTool(val resource: String, val providerStackHandlers: List<*>) {

    /** The title the tool shows. */
    open fun getTitle(): String = resource

    /** The record of the contract the tool is for. */
    abstract fun getRecord(): Record
}
