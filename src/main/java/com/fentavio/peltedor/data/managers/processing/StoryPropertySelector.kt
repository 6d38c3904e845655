/*
 * Predicate that selects group items whose pinned flag is true, ignoring all other properties.
 */
package com.fentavio.peltedor.data.managers.processing

import com.fentavio.peltedor.data.PeltedorGroupItem

internal object StoryPropertySelector : (PeltedorGroupItem) -> Boolean {
    override fun invoke(group: PeltedorGroupItem): Boolean {
        return group.pinned
    }
}
