package questions

/**
 * The answer given to one poll or quiz (type "poll", "quiz" or "image_quiz"; null while
 * unanswered) and the stories whose conditions name it.
 */
class QuestionResult(
    val type: String,
    var answer: Int?,
    val relatedStories: MutableSet<StoryReference>
) {
    internal fun deepCopy(): QuestionResult = QuestionResult(type, answer, relatedStories.toMutableSet())
}

data class StoryReference(val groupId: String, val storyId: String)
