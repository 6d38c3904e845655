/*
 * Builds the overlay for one vertical-feed item (title, sponsored badge, page indicator, close
 * button) and keeps it in sync with the group being shown. The view is inflated and attached to
 * container at construction. Assigning peltedorGroupItem refreshes the title and close button.
 * Assigning peltedorCurrentIndex refreshes the page indicator from that group, so the group should
 * be set first. onClosed must be assigned before the close button is tapped, and
 * setVisibleAnimated fades the panel in or out.
 */
package vertical.feed.view

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import app.image2.ShapeDrawables
import com.fentavio.peltedor.StoryGroupType
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.util.dpToPx
import com.fentavio.peltedor.verticalfeed.config.PeltedorVerticalFeedConfig
import com.fentavio.peltedor.verticalfeed.core.VisibilityState
import animation.StoryGroupSponsoredData
import localization.Localizer
import drawable.DrawableLoader
import res.DrawableIds
import res.StorylyStrings
import kotlin.properties.Delegates
import sponsored.SponsoredInfoDialog
import databinding.VerticalFeedItemBinding

internal class VerticalFeedItemView(
    private val container: ViewGroup,
    private val config: PeltedorVerticalFeedConfig,
    private val localizer: Localizer,
) {
    var binding = VerticalFeedItemBinding.inflate(LayoutInflater.from(container.context))
    lateinit var onClosed: () -> Unit
    /**
     * A null assignment leaves the views showing the previous group's content.
     */
    internal var peltedorGroupItem: PeltedorGroupItem? by Delegates.observable<PeltedorGroupItem?>(null) { _, _, newValue ->
        if (newValue == null) return@observable
        updateTitle()
        bindCloseButton()
    }
    /**
     * The assigned value is ignored and the property is read again: index 0 in a 5-story group
     * shows page 1 of 5, and a group with 0 or 1 stories hides the indicator.
     */
    var peltedorCurrentIndex: Int? by Delegates.observable<Int?>(null) { _, _, _ ->
        val isItemContainsOnlyOneSlide =
            (peltedorGroupItem?.stories?.size ?: 0) <= 1

        binding.pageIndicator.isVisible = !isItemContainsOnlyOneSlide
        binding.pageIndicatorText.text =
            container.context.getString(StorylyStrings.page_count, peltedorCurrentIndex?.plus(1), (peltedorGroupItem?.stories?.size ?: 0))

        binding.pageIndicator.apply {
            background = ShapeDrawables.createUniformShapeWithDefaults(
                view = binding.sponsoredContainer,
                backgroundFillColor = Color.parseColor("#33000000"),
                cornerRadius = 12.dpToPx(),
            )
        }
    }

    init {
        container.addView(binding.root)
    }

    fun setVisibleAnimated(newState: Boolean) {
        if (newState) {
            binding.panel.fadeIn()
        } else {
            binding.panel.fadeOut()
        }
    }

    fun updateTitle() {
        // Ad groups take precedence over sponsored data; when a group is neither, the whole
        // sponsored container is hidden.
        val isAdGroup = peltedorGroupItem?.groupType == StoryGroupType.Ad
        val sponsored = this.peltedorGroupItem?.sponsored

        binding.titleText.typeface = config.story.titleTypeface
        binding.sponsoredContainer.isVisible = isAdGroup || sponsored != null

        if (isAdGroup) {
            binding.titleText.text = localizer.localize(StorylyStrings.sponsored)
            binding.sponsoredIcon.isVisible = false
            // Clears any click listener left by an earlier sponsored group, so tapping an ad label
            // opens no dialog.
            binding.sponsoredContainer.setOnClickListener(null)
            return
        }

        sponsored?.let {
            binding.titleText.text = it.tag
            binding.sponsoredIcon.isVisible = true

            binding.sponsoredContainer.background = ShapeDrawables.createUniformShapeWithDefaults(
                view = binding.sponsoredContainer,
                backgroundFillColor = Color.parseColor("#33000000"),
                cornerRadius = 12.dpToPx(),
            )

            binding.sponsoredContainer.setOnClickListener { view: View? ->
                showInfoDialog(it, view)
            }
        }
    }

    private fun showInfoDialog(
        sponsoredData: StoryGroupSponsoredData,
        view: View?
    ) {
        val dialog = SponsoredInfoDialog(
            container.context,
            config,
            sponsoredData
        )
        dialog.show()
    }

    fun bindCloseButton() {
        val closeIcon = DrawableLoader.load(container.context, DrawableIds.closeIcon)

        binding.closeButton.isVisible = config.story.isCloseButtonVisible
        // A configured icon overrides the default close drawable, although the default is still
        // loaded on every call.
        binding.closeButton.setImageDrawable(config.story.closeButtonIcon ?: closeIcon)
        binding.closeButton.setOnClickListener(::onCloseClicked)
    }

    private fun onCloseClicked(view: View?) {
        // Throws UninitializedPropertyAccessException if onClosed was never assigned.
        onClosed()
    }

    fun View.fadeOut() {
        // Cancelling first stops a running fade-in from fighting this fade; after 200 ms the view
        // is set gone, so it no longer takes touches.
        animate().cancel()
        animate().alpha(0f).setDuration(200)
            .withStartAction {
                trackHide()
            }.withEndAction {
                hide(this)
            }
    }

    private fun hide(view: View) {
        view.isVisible = false
    }

    private fun trackHide() {
        VisibilityState.HIDE
    }

    fun View.fadeIn() {
        animate().cancel()
        animate().alpha(1f).setDuration(200)
            .withStartAction {
                trackShow(this)
            }
    }

    private fun trackShow(view: View) {
        VisibilityState.SHOW
        // The view is made visible at animation start so that the alpha rise can be seen.
        view.isVisible = true
    }
}
