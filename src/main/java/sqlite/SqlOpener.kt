/*
 * Opens an SqlConnection for the given file name.
 */
package sqlite

internal interface SqlOpener {
    fun open(fileName: String): SqlConnection
}
