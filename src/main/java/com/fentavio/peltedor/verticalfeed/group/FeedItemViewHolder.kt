/*
 * Inflates a feed item layout into the given container and keeps its like and share buttons, like
 * animation and like/view counters in step with the assigned group item. Assigning a non-null
 * strGroupItem runs bindItem through the ItemChangeObserver delegate. bindItem reads the item's
 * liked flag from a private SharedPreferences file and rewires the button listeners.
 * onShareRequest and onLike are lateinit, so they must be set before the buttons are tapped.
 * setContentVisible fades the button container in or out.
 */
package com.fentavio.peltedor.verticalfeed.group

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.core.content.edit
import bindings.FeedItemBinding
import com.fentavio.peltedor.ShareType
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.verticalfeed.config.PeltedorVerticalFeedConfig
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import utils.formatCount

internal class FeedItemViewHolder(
    val container: ViewGroup,
    val config: PeltedorVerticalFeedConfig
) {
    var binding: FeedItemBinding
    /**
     * Each non-null assignment rebinds the views, even if the same item is assigned again.
     * Assigning null leaves the previous item's bindings in place.
     */
    internal var strGroupItem: PeltedorGroupItem? by ItemChangeObserver(null) { this }
    lateinit var onShareRequest: () -> Unit
    lateinit var onLike: () -> Unit
    /**
     * Null means no choice is stored for the item, true means liked, and false means unliked after
     * a like. onLike fires only on the move from null to true.
     */
    private var liked: Boolean? = null

    /**
     * Keys are item ids and values are the liked flag; the file is opened lazily on the first
     * bind.
     */
    private val likedPreferences: SharedPreferences by lazy {
        container.context.getSharedPreferences(
            "vertical-feed-liked-state",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Inflates without a parent and then adds the root, so each holder adds exactly one child to
     * container.
     */
    init {
        binding = FeedItemBinding.inflate(LayoutInflater.from(container.context))
        container.addView(binding.root)
    }

    fun bindItem(gm: PeltedorGroupItem) {
        // Items without story data return early, which keeps the previous item's listeners and
        // texts.
        val data = gm.storyItem ?: return
        val id = gm.id
        // contains separates "never chosen" from an explicit false, which the getBoolean default
        // alone could not do.
        liked = if (likedPreferences.contains(id)) {
            likedPreferences.getBoolean(id, false)
        } else {
            null
        }
        binding.likeAnimationView.alpha = if (liked == true) {
            1f
        } else {
            0f
        }
        binding.likeButton.visibility = if (config.verticalFeedStyling.isLikeButtonVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.shareButton.visibility =
            if (config.verticalFeedStyling.isShareButtonVisible && data.shareType != ShareType.Disabled && data.shareType != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.buttonsContainer.visibility =
            if (config.verticalFeedStyling.isLikeButtonVisible || config.verticalFeedStyling.isShareButtonVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.shareButton.setOnClickListener {
            onShareRequest()
        }
        // The listener captures this bind's id, so a tap writes to the item that was bound last.
        binding.likeButton.setOnClickListener {
            with(binding) {
                // Unliking shrinks from 1 to 0. Liking grows from 0 past 1.2 and settles at 1.
                // Both run for 400 ms, with alpha moving the same way.
                val scaleValues = if (liked == true) {
                    floatArrayOf(1f, .0f)
                } else {
                    floatArrayOf(0f, 1.2f, 1f)
                }
                val scaleX = ObjectAnimator.ofFloat(likeAnimationView, "scaleX", *scaleValues).apply {
                    duration = 400
                    interpolator = DecelerateInterpolator()
                }
                val scaleY = ObjectAnimator.ofFloat(likeAnimationView, "scaleY", *scaleValues).apply {
                    duration = 400
                    interpolator = DecelerateInterpolator()
                }
                val alpha = ObjectAnimator.ofFloat(
                    likeAnimationView,
                    "alpha",
                    *(if (liked == true) {
                        floatArrayOf(1f, .0f)
                    } else {
                        floatArrayOf(.0f, 1f)
                    })
                ).apply {
                    duration = 400
                }
                AnimatorSet().apply {
                    playTogether(scaleX, scaleY, alpha)
                }.start()
            }
            // The flag flips after the animation has started, so the animation's direction comes
            // from the old value.
            if (liked == true) {
                likedPreferences.edit {
                    putBoolean(id, false)
                }
                liked = false
            } else {
                likedPreferences.edit {
                    putBoolean(id, true)
                }
                if (liked == null) {
                    onLike()
                }
                liked = true
            }
        }

        config.verticalFeedStyling.shareButtonIcon?.let {
            binding.shareIcon.setImageDrawable(it)
        }

        config.verticalFeedStyling.likeButtonIcon?.let {
            binding.likeIcon.setImageDrawable(it)
        }

        // Counts below 10 are hidden. For example, 9 hides the view, while 10 shows
        // formatCount(10). The text is set in either case.
        binding.likeCountView.visibility = if (gm.likeCount < 10) {
            View.GONE
        } else {
            View.VISIBLE
        }
        binding.likeCountView.text = formatCount(gm.likeCount)
        binding.viewCountText.visibility = if (gm.viewCount < 10) {
            View.GONE
        } else {
            View.VISIBLE
        }
        binding.viewCountText.text = formatCount(gm.viewCount)
    }

    fun setContentVisible(visible: Boolean) {
        binding.apply {
            if (visible) {
                buttonsContainer.fadeIn()
            } else {
                buttonsContainer.fadeOut()
            }
        }
    }

    /**
     * Cancelling first stops a running fadeIn. GONE is applied only when the fade reaches its end.
     */
    fun View.fadeOut() {
        animate().apply {
            cancel()
            alpha(0f)
            setDuration(200)
            withStartAction {
            }
            withEndAction {
                visibility = View.GONE
            }
        }
    }

    fun View.fadeIn() {
        animate().apply {
            // Cancelling also drops the end action of a pending fadeOut, so a quick fadeIn leaves
            // the view VISIBLE.
            cancel()
            alpha(1f)
            setDuration(200)
            withStartAction {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Forwards every non-null assignment to bindItem on the holder. The holder is resolved through
     * the lambda at each change.
     */
    private class ItemChangeObserver(
        initialValue: PeltedorGroupItem?,
        private val holder: () -> FeedItemViewHolder
    ) : ObservableProperty<PeltedorGroupItem?>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: PeltedorGroupItem?,
            newValue: PeltedorGroupItem?
        ) {
            val gm = newValue ?: return
            holder().bindItem(gm)
        }
    }
}
