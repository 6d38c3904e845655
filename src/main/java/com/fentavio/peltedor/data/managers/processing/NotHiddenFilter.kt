/*
 * Predicate that keeps only group items whose hidden flag is false.
 */
package com.fentavio.peltedor.data.managers.processing

import com.fentavio.peltedor.data.PeltedorGroupItem

internal object NotHiddenFilter : (PeltedorGroupItem) -> Boolean {
    override fun invoke(group: PeltedorGroupItem): Boolean = !group.hidden
}
