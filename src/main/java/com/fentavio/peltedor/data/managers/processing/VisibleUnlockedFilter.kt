/*
 * Predicate accepting a group item only when it is both unhidden and unlocked.
 */
package com.fentavio.peltedor.data.managers.processing

import com.fentavio.peltedor.data.PeltedorGroupItem

internal object VisibleUnlockedFilter : (PeltedorGroupItem) -> Boolean {
    override fun invoke(group: PeltedorGroupItem): Boolean {
        return !group.hidden && group.unlocked
    }
}
