/*
 * Gives storage defaults: files are saved through the shared FileSinkImpl sink, names pass through
 * unchanged as paths, startup does nothing, and the handler reports itself disabled.
 */
package app.files

import text.StringUtils

abstract class AbstractFileHandler : AbstractStorage() {
    override fun saveFile(name: String) {
        getFileSink().saveFile(name)
    }

    override fun getFileSink(): FileSink = FileSinkImpl.instance()

    override fun onStart() {}

    override val isEnabled: Boolean
        get() = false

    override fun resolvePath(name: String): String = name

    fun saveIfNotEmpty(value: String?) {
        if (StringUtils.isNotEmpty(value)) {
            saveFile(value!!)
        }
    }
}
