package layercontent

/**
 * The action of a story's swipe-up layer: swiping up on the story opens actionUrl.
 */
internal class StorylyInternalSnapChatCallback(val actionUrl: String)
