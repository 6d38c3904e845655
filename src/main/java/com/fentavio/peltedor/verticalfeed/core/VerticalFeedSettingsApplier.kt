/*
 * Turns the view's init config and the given player settings into a StoryGroupListStyling, stores
 * it on the view, then rebuilds the view. Bar spacing, group icon and title options are copied
 * field by field from the init config. The Boolean result tells the caller whether anything was
 * applied.
 */
package com.fentavio.peltedor.verticalfeed.core

import player.PlayerSettings
import styling.BarStyling
import styling.GroupStyling
import styling.StoryGroupListStyling
import styling.TitleStyling

/**
 * Invoked as a function with the player settings and a flag, and writes the result onto the view
 * it holds.
 */
internal class VerticalFeedSettingsApplier(
    private val view: STRVerticalFeedView
) : (PlayerSettings, Boolean) -> Boolean {

    override fun invoke(playerSettings: PlayerSettings, reinit: Boolean): Boolean {
        // Without a peltedor id nothing is applied: settings and view stay untouched and false is
        // returned.
        if (view.peltedorVerticalFeedInit.peltedorId.isBlank()) {
            return false
        }
        // Bar edge paddings are shared per axis: verticalEdgePadding feeds both top and bottom
        // spacing, and horizontalEdgePadding feeds both left and right, so opposite sides can't
        // differ. Some group fields change name on the way, for example iconThematicImageLabel
        // becomes iconThematicTint and textColor becomes typeIndicatorColor.
        view.settings = StoryGroupListStyling(
            peltedorPlayerSettings = playerSettings,
            barStyling = BarStyling(
                barOrientation = view.peltedorVerticalFeedInit.config.bar.orientation,
                barSection = view.peltedorVerticalFeedInit.config.bar.section,
                barItemHorizontalSpacing = view.peltedorVerticalFeedInit.config.bar.horizontalPaddingBetweenItems,
                barItemVerticalSpacing = view.peltedorVerticalFeedInit.config.bar.verticalPaddingBetweenItems,
                barItemHorizontalTopSpacing = view.peltedorVerticalFeedInit.config.bar.verticalEdgePadding,
                barItemHorizontalBottomSpacing = view.peltedorVerticalFeedInit.config.bar.verticalEdgePadding,
                barItemVerticalLeftSpacing = view.peltedorVerticalFeedInit.config.bar.horizontalEdgePadding,
                barItemVerticalRightSpacing = view.peltedorVerticalFeedInit.config.bar.horizontalEdgePadding,
            ),
            groupStyling = GroupStyling(
                iconHeight = view.peltedorVerticalFeedInit.config.group.iconHeight,
                iconWidth = view.peltedorVerticalFeedInit.config.group.iconWidth,
                iconBackgroundColor = view.peltedorVerticalFeedInit.config.group.iconBackgroundColor,
                iconThematicTint = view.peltedorVerticalFeedInit.config.group.iconThematicImageLabel,
                iconCornerRadius = view.peltedorVerticalFeedInit.config.group.iconCornerRadius,
                titleStyling = TitleStyling(
                    titleFont = view.peltedorVerticalFeedInit.config.group.typeface,
                    showTitle = view.peltedorVerticalFeedInit.config.group.isTitleVisible,
                ),
                impressionIcon = view.peltedorVerticalFeedInit.config.group.impressionIcon,
                likeIcon = view.peltedorVerticalFeedInit.config.group.likeIcon,
                typeIndicatorColor = view.peltedorVerticalFeedInit.config.group.textColor,
                minImpressionCountToShowIcon = view.peltedorVerticalFeedInit.config.group.minImpressionCountToShowIcon,
                minLikeCountToShowIcon = view.peltedorVerticalFeedInit.config.group.minLikeCountToShowIcon,
                typeIndicatorVisibility = view.peltedorVerticalFeedInit.config.group.typeIndicatorVisibility,
            )
        )
        // setupView runs only after settings has been replaced, so the rebuilt view reads the new
        // styling and not the previous one.
        view.setupView()
        // True tells the caller that the styling was rebuilt; the blank-id check above is the only
        // path that returns false.
        return true
    }
}
