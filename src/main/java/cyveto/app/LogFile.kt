package cyveto.app

import java.io.File

/**
 * One CSV log file of the logs folder, as listed on the upload screen.
 */
data class LogFile(val name: String, val file: File)
