package peltedor.layer.callbacks;

import com.fentavio.peltedor.data.StoryData;
import com.fentavio.peltedor.data.SwipeUpContent;
import com.fentavio.peltedor.data.managers.product.STRProductItem;

import java.util.List;

import animation.ActionContent;
import animation.ImageContent;
import animation.LayerContent;
import animation.LinkCardContent;
import animation.ProductListContent;
import animation.TextLinkContent;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives user actions from story layers and passes the story, a CTA type and products to the
 * callback returned by getOnUserActionClicked.
 */
public interface ProductActionCallback {

    /**
     * Callback invoked when a user action is clicked.
     */
    @NotNull
    Function3<StoryData, String, List<STRProductItem>, Unit> getOnUserActionClicked();

    /**
     * Performs a user action.
     *
     * @param storyData Story information
     * @param ctaType CTA type
     * @param products Products
     */
    void performUserAction(
        @NotNull StoryData storyData,
        @Nullable String ctaType,
        @Nullable List<STRProductItem> products
    );

    final class ProductActionCallbackDefaults {
        /**
         * Falls back to the action of the story's layer content and to the products of its
         * product content when no CTA type or products are given.
         */
        public static void performUserAction(
            @NotNull ProductActionCallback productActionCallback,
            @NotNull StoryData storyItem,
            @Nullable String ctaType,
            @Nullable List<STRProductItem> products
        ) {
            // The callback is read once per call, so the action goes to whichever callback is
            // returned at that moment.
            Function3<StoryData, String, List<STRProductItem>, Unit> onUserActionClicked =
                    productActionCallback.getOnUserActionClicked();
            // A given CTA type always wins. Only a null one is replaced, with the action URL of a
            // link-style layer.
            if (ctaType == null) {
                LayerContent layerContent = storyItem.content;
                if (layerContent instanceof ActionContent) {
                    ctaType = ((ActionContent) layerContent).actionUrl;
                } else if (layerContent instanceof SwipeUpContent) {
                    ctaType = ((SwipeUpContent) layerContent).actionUrl;
                } else if (layerContent instanceof LinkCardContent) {
                    ctaType = ((LinkCardContent) layerContent).actionUrl;
                } else if (layerContent instanceof ImageContent) {
                    ctaType = ((ImageContent) layerContent).actionUrl;
                } else if (layerContent instanceof TextLinkContent) {
                    ctaType = ((TextLinkContent) layerContent).actionUrl;
                } else {
                    // Other layer types have no action URL, so the callback receives a null CTA
                    // type.
                    ctaType = null;
                }
            }
            // Only a null list is replaced by the story's products. An empty list is passed on
            // unchanged.
            if (products == null) {
                ProductListContent productContent = storyItem.productContent;
                // Products stay null when the story has no product content.
                products = productContent != null ? productContent.getProducts() : null;
            }
            onUserActionClicked.invoke(storyItem, ctaType, products);
        }

        // Default-argument bridge: the CTA type becomes null when bit 2 of the mask is set,
        // the products become null when bit 4 of the mask is set.
        public static void performUserAction$default(
            ProductActionCallback productActionCallback,
            StoryData storyItem,
            String ctaType,
            List products,
            int mask,
            Object marker
        ) {
            productActionCallback.performUserAction(storyItem, (mask & 2) != 0 ? null : ctaType,
                    (mask & 4) != 0 ? null : products);
        }
    }
}
