package sqlite

/**
 * A resource object for a prepared statement.
 *
 * You can bind [Long], [String] and [ByteArray] value to index.
 * You can read values as types of [Long], [String] and [ByteArray].
 */
internal interface SqlStatement : AutoCloseable {
    /**
     * Binds long value to index.
     *
     * @param index index of the parameter to bind
     * @param value value to bind
     */
    fun bindLong(
        index: Int,
        value: Long
    )

    /**
     * Binds string value to index.
     *
     * @param index index of the parameter to bind
     * @param value value to bind
     */
    fun bindText(
        index: Int,
        value: String
    )

    /**
     * Binds blob value to index.
     *
     * @param index index of the parameter to bind
     * @param value value to bind
     */
    fun bindBlob(
        index: Int,
        value: ByteArray
    )

    /**
     * Binds null value to index.
     *
     * @param index index of the parameter to bind
     */
    fun bindNull(index: Int)

    /**
     * Returns integer value of the column at provided [index].
     */
    fun getLong(index: Int): Long

    /**
     * Returns boolean value of the column at provided [index].
     */
    fun getBoolean(index: Int): Boolean = getLong(index) != 0L

    /**
     * Returns string value of the column at provided [index].
     */
    fun getText(index: Int): String

    /**
     * Returns blob value of the column at provided [index].
     */
    fun getBlob(index: Int): ByteArray

    /**
     * Returns the number of columns in the statement.
     */
    fun getColumnCount(): Int

    /**
     * Get the name of a column in the statement
     *
     * @param index the index to find the column
     */
    fun getColumnName(index: Int): String

    /**
     * Returns true if column at provided [index] is null. False otherwise.
     *
     * @param index index of the parameter
     */
    fun isNull(index: Int): Boolean

    /**
     * Steps the statement.
     *
     * @return true if data is ready for being read from a column, or false when stepping is done
     */
    fun step(): Boolean

    /**
     * Resets the statement.
     */
    fun reset()

    /**
     * Closes the statement.
     */
    override fun close()
}
