/*
 * Builds the footer under a vertical-feed story: a title over a shadow strip, plus either a
 * progress timer for video stories or page controls for other stories. Assigning peltedorItem
 * drives the whole refresh and reads storyGroup, so storyGroup must be set first. Assigning
 * peltedorCurrentIndex updates the controls and the spoken position. The timer is created lazily
 * on the first item assignment and copies in the six lateinit callbacks at that moment, so all of
 * them must be assigned before then or the access throws. isVisible fades the shadow strip and
 * records the result in footerState.
 */
package com.fentavio.peltedor.verticalfeed.group.footer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.fentavio.peltedor.StoryType
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.PeltedorItem
import com.fentavio.peltedor.verticalfeed.config.PeltedorVerticalFeedConfig
import com.fentavio.peltedor.verticalfeed.core.VisibilityState
import com.fentavio.peltedor.verticalfeed.group.StoryProgressTimer
import d8.Localizer
import h5.Dimens
import h5.Strings
import m9.FooterControls
import s5.VerticalFeedFooterBinding
import kotlin.properties.Delegates

internal class VerticalFeedFooter(
    private val container: ViewGroup,
    private val localizer: Localizer,
    private val config: PeltedorVerticalFeedConfig
) {
    private val binding: VerticalFeedFooterBinding = VerticalFeedFooterBinding.inflate(LayoutInflater.from(container.context))

    /**
     * Built on first access from either observer, inside the already inflated controls container.
     */
    private val controls by lazy {
        FooterControls(binding.controlsContainer, config)
    }

    var footerState: VisibilityState = VisibilityState.SHOW

    /**
     * Runs on every non-null assignment, even of the same item; assigning null leaves the previous
     * views as they were.
     */
    internal var peltedorItem: PeltedorItem? by Delegates.observable(null) { _, _, new ->
        if (new != null) {
            // Reset comes first so each item's timer starts fresh rather than from the last item's
            // progress.
            seekBar.reset()
            binding.seekBarContainer.isVisible = isVideoStory
            binding.controlsContainer.isVisible = isVideoStory.not()
            binding.titleText.text = storyGroup?.title
            binding.titleText.typeface = config.story.titleTypeface
            // A style-level titleVisible overrides the story config, while the shadow height below
            // follows config.story.isTitleVisible alone.
            binding.titleText.isVisible = config.peltedorStyle?.titleVisible ?: config.story.isTitleVisible
            if (!config.story.isTitleVisible) {
                binding.shadowLayout.layoutParams.height = container.resources.getDimensionPixelSize(Dimens.str_vertical_shadow_layout_height)
            } else {
                binding.shadowLayout.layoutParams.height = container.resources.getDimensionPixelSize(
                    Dimens.str_vertical_shadow_layout_height_when_title_visible
                )
            }

            controls.peltedorItem = storyGroup
            seekBar.progressBar.isVisible = config.verticalFeedStyling.isProgressBarVisible
            // Only video stories hand the item to the timer; for other stories the timer's
            // container is hidden instead.
            if (isVideoStory) {
                seekBar.peltedorItem = peltedorItem
            }
        }
    }

    /**
     * Fires on every assignment and passes the controls the raw 0-based index; for example, index
     * 2 in a 5-item group is announced as 3 of 5, and a null index passes null as the position.
     */
    var peltedorCurrentIndex: Int? by Delegates.observable(null) { _, _, _ ->
        controls.currentIndex = peltedorCurrentIndex
        // Announces the 1-based position of the current story within its group
        binding.controlsContainer.contentDescription = localizer.getString(
            Strings.story_index_description,
            peltedorCurrentIndex?.let { it + 1 },
            storyGroup?.items?.size
        )
    }


    private val seekBar: StoryProgressTimer by lazy {
        StoryProgressTimer(binding.seekBarContainer, config).apply {
            onTimeCompleted = onComplete
            onSeek = onUserSeek
            onPause = onUserSeekStarted
            onResume = onUserSeekEnded
            onSeekCompleted = onSeekProgressChanged
            // Qualified with the outer instance because inside apply a bare onTimeUpdated would
            // name the timer's own property.
            onTimeUpdated = this@VerticalFeedFooter.onTimeUpdated
        }
    }

    internal var storyGroup: PeltedorGroupItem? = null

    internal lateinit var onComplete: () -> Unit

    internal lateinit var onUserSeek: (Long) -> Unit

    internal lateinit var onUserSeekEnded: () -> Unit

    internal lateinit var onUserSeekStarted: () -> Unit

    internal lateinit var onTimeUpdated: (Long, Long) -> Unit

    internal lateinit var onSeekProgressChanged: (Long) -> Unit


    /**
     * False while no item is set.
     */
    internal val isVideoStory: Boolean
        get() = peltedorItem?.storyType == StoryType.LongVideo || peltedorItem?.storyType == StoryType.Video


    init {
        // The footer attaches itself to its container as soon as it is constructed.
        container.addView(binding.root)
    }

    internal fun isVisible(visibility: Boolean) {
        if (visibility) {
            fadeIn(binding.shadowLayout)
        } else {
            fadeOut(binding.shadowLayout)
        }
    }

    private fun fadeOut(view: View) {
        // Cancelling first stops a running fade-in from finishing after this fade-out has begun.
        view.animate().cancel()
        view.animate()
            .alpha(0f)
            .setDuration(200L)
            .withStartAction {
                // State flips at the start, but the view hides only when the 200 ms fade ends; if
                // the fade is cancelled midway, the view stays visible at partial alpha.
                footerState = VisibilityState.HIDE
            }
            .withEndAction {
                view.isVisible = false
            }
    }

    private fun fadeIn(view: View) {
        view.animate().cancel()
        view.animate()
            .alpha(1f)
            .setDuration(200L)
            .withStartAction {
                footerState = VisibilityState.SHOW
                // Made visible at the start so the alpha rise is seen; fadeIn has no end action.
                view.isVisible = true
            }
    }
}
