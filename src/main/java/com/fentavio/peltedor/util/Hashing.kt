package com.fentavio.peltedor.util

import android.util.Base64
import java.security.MessageDigest

internal fun String.toMD5(): ByteArray = MessageDigest.getInstance("MD5").digest(toByteArray())

internal fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
