/*
 * A database connection that prepares SQL statements and is released by closing it.
 */
package sqlite

internal interface SqlConnection : AutoCloseable {

    fun prepare(sql: String): SqlStatement

    override fun close()
}
