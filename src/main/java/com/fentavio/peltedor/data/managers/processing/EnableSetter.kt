package com.fentavio.peltedor.data.managers.processing

import jp.e_2

internal object EnableSetter : (e_2) -> Unit {
    /**
     * Calls c with true on every argument it receives.
     */
    override fun invoke(plus: e_2) {
        plus.c(true)
    }
}
