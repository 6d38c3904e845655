package com.fentavio.peltedor

/**
 * An interactive part of a story that the user acted on.
 */
open class StoryComponent(val id: String)

/** A poll; selectedOptionIndex is the option the user chose. */
class StoryPollComponent(id: String, val selectedOptionIndex: Int) : StoryComponent(id)

/** A quiz; selectedOptionIndex is the answer the user chose. */
class StoryQuizComponent(id: String, val selectedOptionIndex: Int) : StoryComponent(id)

/** A quiz answered by picking an image. */
class StoryImageQuizComponent(id: String, val selectedOptionIndex: Int) : StoryComponent(id)
