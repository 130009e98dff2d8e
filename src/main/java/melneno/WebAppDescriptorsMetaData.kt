/*
 * Describes the web-app descriptor JSON files kept in shared persistent storage, one enum constant
 * per file. Each constant loads its file's text into the matching runtime holder. Files are stored
 * under the file name plus the encrypted current user name, except CRYPTO, which keeps the plain
 * name for all users. readFile and saveFile go through SharedPersistentStorage under that derived
 * name. The companion builds a FilePayload for every file, loads every cached file through
 * applyCached, and checks whether every file is stored as a valid JSON object.
 */
package melneno

import atws.shared.persistent.AppSettings
import atws.shared.persistent.SharedPersistentStorage
import column.WebAppColumnsDescriptorWrapper
import control.ConnectionController
import options.QuoteInfoPermissions
import org.json.JSONObject
import text.StringUtils
import app.theme.ThemeColors
import utils.AlertManager
import utils.Logger

/**
 * fileName is the plain descriptor name and also the key for findByFileName; the storage name
 * comes from encryptUserFileName.
 */
enum class WebAppDescriptorsMetaData(val fileName: String) {
    COLUMNS("columns.json") {
        override fun loadFromPersistence() {
            // readFile returns an empty string on any read error, so a failed read reaches the
            // else branch and is logged.
            val columnsWrapperMap = readFile()

            if (StringUtils.isNotEmpty(columnsWrapperMap)) {
                WebAppColumnsDescriptorWrapper.initialize(columnsWrapperMap)

                // Settings are told the columns loaded only when the subscription manager asks for
                // it.
                if (ConnectionController.getInstance().subscriptionManager.shouldNotifyColumnsLoaded()) {
                    AppSettings.onColumnsLoaded()
                }
            } else {
                logger.err(".loadFromPersistence Cannot initialize columns wrapper. Content: '$columnsWrapperMap'")
            }
        }
    },
    QUOTE_INFO("quote_info.json") {
        override fun loadFromPersistence() {
            val permissionMap = readFile()
            if (StringUtils.isNotEmpty(permissionMap)) {
                QuoteInfoPermissions.initialize(permissionMap)
            } else {
                logger.err(".loadFromPersistence Quote info and permission data cannot be initialized. Content: '$permissionMap'")
            }
        }
    },
    CRYPTO("crypto.json") {
        override fun encryptUserFileName(): String {
            // Shared by all users
            return fileName
        }

        override fun loadFromPersistence() {
            val badgeMap = readFile()
            if (StringUtils.isNotEmpty(badgeMap)) {
                ThemeColors.initialize(badgeMap)
            } else {
                logger.err(".loadFromPersistence Crypto badge descriptor cannot be initialized. Content: '$badgeMap'")
            }
        }
    },
    WEBAPPS("webapps.json") {
        override fun loadFromPersistence() {
            val additionalConfiguration = readFile()
            if (StringUtils.isNotEmpty(additionalConfiguration)) {
                WebDrivenManager.initialize(additionalConfiguration)
            } else {
                logger.err(".loadFromPersistence Crypto badge descriptor cannot be initialized. Content: '$additionalConfiguration'")
            }
        }
    },
    QD_SECTIONS("qd_sections.json") {
        override fun loadFromPersistence() {
            // no-op
        }
    }
    ;

    /**
     * Each constant passes non-empty file text to its holder and logs empty text instead of
     * throwing.
     */
    abstract fun loadFromPersistence()

    /**
     * A file is valid only when it is non-empty and parses as a JSON object; any other text throws
     * inside JSONObject, is logged and gives false.
     */
    private fun isFileValid(): Boolean {
        val content = readFile()
        if (StringUtils.isEmpty(content)) return false

        return try {
            JSONObject(content)
            true
        } catch (e: Exception) {
            logger.err(".file in  persistence has wrong format. Original file name: $fileName. Encrypted file name: ${encryptUserFileName()}. Exception: ${e.message}")
            false
        }
    }

    /**
     * Any storage exception is logged and becomes an empty string, so callers see a missing file
     * and an unreadable file alike.
     */
    fun readFile() : String = try {
        val descriptorData: String = SharedPersistentStorage.getInstance().readWebAppFile(encryptUserFileName())
        descriptorData
    } catch (e: Exception) {
        logger.err(".readFile can't read file from persistence. Original file name: $fileName. Encrypted file name: ${encryptUserFileName()}. Exception: ${e.message}")
        ""
    }

    /**
     * Saves under the same user-specific name that readFile uses, so a file saved while one user
     * is current is not read while another is.
     */
    fun saveFile(version: String, content: String) {
        SharedPersistentStorage.getInstance().saveTextFile(encryptUserFileName(), version, content)
    }

    /**
     * With a current user the name is fileName, an underscore and the encrypted user name; with no
     * user it is just fileName.
     */
    open fun encryptUserFileName() : String {
        val userName = AlertManager.currentUserName()
        return if (userName != null) "${fileName}_${utils.StringUtils.encrypt(userName)}"
        else fileName
    }

    /**
     * A file that is missing, empty or not a JSON object is reported with null data; otherwise the
     * data is the value returned by fileVersion.
     */
    fun filePayload(): FilePayload {
        val persistenceData = if (isFileValid()) fileVersion() else null
        return FilePayload(fileName, persistenceData)
    }

    fun fileVersion(): String? = SharedPersistentStorage.getInstance().getWebAppFile(encryptUserFileName())

    companion object {

        private val logger = Logger("WebAppDescriptorsMetaData")

        // Loads every constant in declaration order, including QD_SECTIONS, whose loader does
        // nothing.
        fun applyCached() {
            values().forEach {
                it.loadFromPersistence()
            }
        }

        // Exact, case-sensitive match on the plain name; returns null when no constant matches.
        fun findByFileName(fileName: String): WebAppDescriptorsMetaData? {
            return values().firstOrNull { it.fileName == fileName }
        }

        // Holds one payload per constant, in declaration order.
        fun getFilePayloads(): List<FilePayload> {
            val webAppsMetadata = mutableListOf<FilePayload>()

            values().forEach { webAppFile ->
                val webAppFileData = webAppFile.filePayload()
                webAppsMetadata.add(webAppFileData)
            }

            return webAppsMetadata
        }

        // True only when every file, QD_SECTIONS included, is valid; returns false at the first
        // file that is not.
        fun isCached(): Boolean {
            values().forEach { f ->
                if (!f.isFileValid() || f.readFile() == "") return false
            }
            return true
        }
    }
}
