/*
 * Helpers that run a single SQL statement and turn an error code and optional message into an
 * SQLException.
 */
package sqlite

import android.database.SQLException

internal inline fun SqlConnection.execute(sql: String) {
    // The statement is closed even if step throws, and only the first step runs.
    prepare(sql).use { statement ->
        statement.step()
    }
}

internal fun throwError(errorCode: Int, errorMsg: String?): Nothing {
    val sb = StringBuilder()
    sb.append("Error code: $errorCode")
    if (errorMsg != null) {
        sb.append(", message: $errorMsg")
    }
    throw SQLException(sb.toString())
}
