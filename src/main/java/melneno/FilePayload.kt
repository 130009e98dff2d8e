package melneno

/**
 * A web app descriptor file as the web apps are told of it: its name and the version stored for
 * it (null when the file is empty or can't be read).
 */
data class FilePayload(val fileName: String, val version: String?)
