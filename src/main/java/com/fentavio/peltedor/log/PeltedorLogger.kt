package com.fentavio.peltedor.log

import android.util.Log

internal object PeltedorLogger {
    private const val TAG = "Peltedor"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
