/*
 * Tracks answers to interactive questions and decides which stories have their conditions met.
 * refreshResults collects every question named in story conditions, links each one to the stories
 * that depend on it, loads stored answers, publishes the map and evaluates all stories.
 * applyConditionsFor re-evaluates only the stories tied to one question.
 */
package com.fentavio.peltedor.data.managers.conditional

import android.content.Context
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.storage.LocalStorage
import questions.QuestionResult
import questions.StoryReference
import sync.SynchronizedValue

internal class ConditionalResultsManager(context: Context) {
    /**
     * Separate stores hold poll, quiz and image quiz answers, and each is opened only when first
     * read.
     */
    private val pollStorage = lazy { LocalStorage(context, "stryly-poll-results") }
    private val quizStorage = lazy { LocalStorage(context, "stryly-quiz-results") }
    private val imageQuizStorage = lazy { LocalStorage(context, "stryly-image-quiz-results") }

    var results = SynchronizedValue(mutableMapOf<String, QuestionResult>())

    fun refreshResults(groupItems: List<PeltedorGroupItem>?) {
        // Work on a copy of the current results, each entry copied.
        var snapshot: MutableMap<String, QuestionResult> = LinkedHashMap()
        results.read { snapshot = it.entries.associate { (key, value) -> key to value.deepCopy() }.toMutableMap() }

        // Fill results with the conditions of all groupItems
        groupItems?.forEach { groupItem ->
            groupItem.stories.forEach { groupItemData ->
                val conditions = groupItemData.conditions ?: return@forEach
                conditions.forEach { conditionsDetails ->
                    conditionsDetails.forEach { conditionData ->
                        if (!snapshot.containsKey(conditionData.interactiveId)) {
                            // A question seen for the first time gets its type, no answer and an
                            // empty set of related stories. Existing entries keep their values.
                            snapshot[conditionData.interactiveId] = QuestionResult(conditionData.interactiveType, null, mutableSetOf())
                        }

                        // Each story whose conditions mention the question is recorded, so
                        // applyConditionsFor can find it later.
                        snapshot[conditionData.interactiveId]?.relatedStories?.add(
                            StoryReference(groupItem.id, groupItemData.id))
                    }
                }
            }
        }

        // Publish the filled `snapshot` as results
        results.set(snapshot)

        // Load stored answers of polls and quizzes into the results.
        snapshot.forEach { (questionId, questionResult) ->
            when (questionResult.type) {
                "poll" -> {
                    // A stored poll value of true becomes answer 0 and false becomes 1. A missing
                    // or non-Boolean value gives null.
                    questionResult.answer = when (pollStorage.value.get(questionId) as? Boolean) {
                        true -> 0
                        false -> 1
                        else -> null
                    }
                }
                "quiz" -> {
                    // Quiz answers are stored as an Int index, and anything else reads as null.
                    questionResult.answer = quizStorage.value.get(questionId) as? Int
                }
                "image_quiz" -> {
                    questionResult.answer = imageQuizStorage.value.get(questionId) as? Int
                }
            }
        }

        // Update results with latest value.
        synchronized(results) {
            results.value = snapshot
        }

        // Update conditions status of current stories
        if (results.get().isNotEmpty()) {
            // This is skipped when no question is referenced, which leaves each story's
            // conditionsMet unchanged.
            groupItems?.forEach { groupItem ->
                groupItem.stories.forEach { groupItemData ->
                    evaluateConditions(groupItemData)
                }
            }
        }
    }

    fun applyConditionsFor(groupItems: List<PeltedorGroupItem>, questionId: String?) {
        // Work on a copy of the current results, each entry copied.
        var snapshot: MutableMap<String, QuestionResult> = LinkedHashMap()
        results.read { snapshot = it.entries.associate { (key, value) -> key to value.deepCopy() }.toMutableMap() }

        // A null or unknown questionId does nothing, and references to groups or stories no longer
        // in groupItems are skipped.
        questionId?.let { snapshot[it] }?.relatedStories?.forEach { groupItemInfo ->
            groupItems.find { it.id == groupItemInfo.groupId }?.let { groupItem ->
                groupItem.stories.find { it.id == groupItemInfo.storyId }?.let { storyItem ->
                    evaluateConditions(storyItem)
                }
            }
        }
    }

    fun evaluateConditions(s: GroupItemData?): Boolean {
        if (s == null) {
            return false
        }
        // Work on a copy of the current results, each entry copied.
        var snapshot: MutableMap<String, QuestionResult> = LinkedHashMap()
        results.read { snapshot = it.entries.associate { (key, value) -> key to value.deepCopy() }.toMutableMap() }

        s.conditionsMet = true

        // Outer lists must all hold and inner lists are alternatives: [[A, B], [C]] is met when C
        // and either A or B are satisfied. No conditions counts as met, and an empty inner list
        // fails.
        s.conditions?.forEach { conditionsDetails ->
            conditionsDetails.forEach { conditionData ->
                conditionData.isSatisfied = snapshot[conditionData.interactiveId]?.answer == conditionData.rule.index
            }
            s.conditionsMet = s.conditionsMet && conditionsDetails.any { it.isSatisfied }
        }

        return s.conditionsMet
    }
}
