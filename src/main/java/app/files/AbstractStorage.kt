package app.files

/** The file sink of files.*, under the names that this package's handlers use. */
typealias FileSink = files.FileSink
typealias FileSinkImpl = files.FileSinkImpl

/**
 * Base of the named file handlers of this package (ZentaTorLogoLoader): a files.AbstractStorage that is
 * named by getLoaderName(), keeps its downloads in getFileSink() and fetches each name at resolvePath(name)
 * under its base URL. Callbacks added with addCallback hear of each file stored.
 */
abstract class AbstractStorage : files.AbstractStorage() {
    abstract fun getLoaderName(): String

    override fun getName(): String = getLoaderName()

    abstract fun saveFile(name: String)

    abstract fun getFileSink(): FileSink

    override fun getSettings(): FileSink = getFileSink()

    abstract fun onStart()

    abstract val isEnabled: Boolean

    abstract fun resolvePath(name: String): String

    override fun buildUrl(fileName: String): String = super.buildUrl(resolvePath(fileName))
}
