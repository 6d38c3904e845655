/*
 * Replaces the holder's element with a new mutable map whose values are deep copies, so edits to
 * the copy leave the source entries untouched.
 */
package com.fentavio.peltedor.data.managers.conditional

import kotlin.jvm.internal.Ref
import questions.QuestionResult

class ResultsCopier(private val snapshotRef: Ref.ObjectRef<MutableMap<String, QuestionResult>>) : (Map<String, QuestionResult>) -> Unit {
    override fun invoke(map: Map<String, QuestionResult>) {
        snapshotRef.element = map.entries.associate { (key, value) -> key to value.deepCopy() }.toMutableMap()
    }
}
