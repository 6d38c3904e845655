/*
 * Pairs a story group id with a story id, and either may be null.
 */
package animation

internal data class StoryInfo(
  val storyGroupId: String?,
  val storyId: String?
)
