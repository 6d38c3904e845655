/*
 * Builds an Android view hierarchy for one page from a tree of FlipPageItem objects.
 * createPageLayout clears the container, wraps the PageLayoutParams in a LayoutContext and calls
 * addPageItems. addPageItems recurses through the tree: for each item it computes a percent rect,
 * optionally realigned for text, and wraps it in a DropView/DragView pair or a plain percent
 * frame. It then adds content through addPageItem, followed by background, border, rotation and
 * child items. Image loads finish asynchronously and report through LayoutContext.notifyChange,
 * which also passes whether markLayoutDone has already run. PageNeighbors, ItemState and
 * DragShadow are helpers for spread numbering, drag targeting and drag visuals.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import il.co.eltevik.image.ExifOrientation;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.ImageCache;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaFont;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import il.co.eltevik.text.TextSplitter;
import il.co.eltevik.util.TextUtil;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.PercentFrameLayoutExt2;

import app.image.BitmapProcessor;
import app.image.ImageUtility;
import app.image.Size2;

import app.settings.AppSettings;

import androidx.percentlayout.widget.PercentLayoutHelper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import image.ImageLoaderManager;

import imagecache.ImageCacheManager;

import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import ui.PercentBorderView;

/**
 * Keeps only the image sources and the cache flag; every per-page setting and the done flag live
 * in the LayoutContext built for each createPageLayout call.
 */
public class PageLayoutConstructor {
  /**
   * Used only by loadImageIntoView, through its Volley ImageLoader.
   */
  public final ImageCacheManager imageProvider;
  /**
   * Serves the v3 image, photo and background image loads, and is returned by getImageLoader.
   */
  public final ImageLoaderManager imageLoader;
  /**
   * Passed unchanged to every imageLoader call this class makes.
   */
  public final boolean cacheEnabled;

  public PageLayoutConstructor(ImageCacheManager imageProvider, ImageLoaderManager imageLoader, boolean cacheEnabled) {
    this.imageProvider = imageProvider;
    this.imageLoader = imageLoader;
    this.cacheEnabled = cacheEnabled;
  }

  /**
   * Same result as convertColor for every input; it only delegates.
   */
  public static int toColor(String color, double opacity, boolean premultiplied) {
    return convertColor(color, opacity, premultiplied);
  }

  /**
   * Parses a color string and may replace its alpha with the given opacity. Any parse failure
   * falls back to opaque white, so callers always get a usable int.
   */
  public static int convertColor(String color, double opacity, boolean premultiplied) {
    int c;
    try {
      c = Color.parseColor(color);
    }
    catch (Throwable e) {
      Loggy.debugThrowable("PageLayoutConstructor", "convertColor: failed for [" + color + "]", e);
      c = Color.WHITE;
    }
    // The alpha is replaced when premultiplied is true, or when opacity lies in [0, 1). Example:
    // "#FF0000", 0.5, false gives alpha 127 and argb(127,255,0,0). With opacity 1.0 or -0.2 and
    // premultiplied false, the parsed color comes back with its own alpha. With premultiplied
    // true, opacity 1.7 is clamped to 1.0 and gives alpha 255.
    if (premultiplied || !(opacity >= 1.0 || opacity < 0.0)) {
      // The cast truncates rather than rounds, so 0.999 gives 254, not 255.
      int a = (int) (Math.min(Math.max(0.0, opacity), 1.0) * 255.0);
      int r = Color.red(c);
      int g = Color.green(c);
      int b = Color.blue(c);
      return Color.argb(a, r, g, b);
    }
    return c;
  }

  /**
   * True only for an image item whose layer is exactly "images". Calling equals on the literal
   * makes a null layer give false.
   */
  public static boolean isImagesItem(FlipPageItem pageItem) {
    return (pageItem instanceof FlipPageItemImage)
            && "images".equals(((FlipPageItemImage) pageItem).getLayer());
  }

  /**
   * pageItem must be non-null because isLocked is called before the type test. Only unlocked
   * region items on the image layer qualify.
   */
  public static boolean isSelectableRegion(FlipPageItem pageItem) {
    return !pageItem.isLocked()
            && pageItem instanceof FlipPageItemRegion
            && ((FlipPageItemRegion) pageItem).isImageLayer();
  }

  /**
   * Text items of type "TEXT_TYPE" outside the cover take their background and border from
   * the text box. Other items use their own. A null item yields two nulls.
   */
  public static Pair<FlipPageBackground, FlipPageBorder> getBackgroundAndBorder(LayoutContext ctx, FlipPageItem pageItem) {
    FlipPageBackground background = null;
    FlipPageBorder border = null;
    if (pageItem != null) {
      // The text-box branch is taken only outside the cover. Cover text items of this type fall
      // through to the item's own background and border.
      if (pageItem instanceof FlipPageItemText
              && TextUtils.equals(((FlipPageItemText) pageItem).getType(), "TEXT_TYPE") && !ctx.isInCover()) {
        FlipPageItemText textItem = (FlipPageItemText) pageItem;
        background = textItem.getTextBox().toBackground();
        border = textItem.getTextBox().getBorder();
      }
      else {
        background = pageItem.getBackground();
        border = pageItem.getBorder();
      }
    }
    // Either half may be null. addPageItems checks them with FlipPageBackground.isRenderable and
    // FlipPageBorder.isValid before use.
    return Pair.create(background, border);
  }

  /**
   * Non-text items get null, which tells addPageItems to keep the item's own rect. maxRank and
   * containerWidth are only passed through.
   */
  public final PageItemRect createTextRect(LayoutContext ctx, int maxRank, int containerWidth, PageItemSize pageSize, PageItemRect itemRect, FlipPageItem flipItem) {
    if (flipItem instanceof FlipPageItemText) {
      return adjustTextRect(ctx, maxRank, containerWidth, pageSize, itemRect, (FlipPageItemText) flipItem);
    }
    return null;
  }

  /**
   * Returns null when text alignment is off, content or attrs are missing, or a non-cover item has
   * text in layout. The caller then keeps the original rect. Outside the cover it builds a new
   * centered single-line box. In the cover it keeps the item's y and height and changes only x and
   * width.
   */
  public final PageItemRect adjustTextRect(LayoutContext ctx, int maxRank, int containerWidth, PageItemSize pageSize, PageItemRect itemRect, FlipPageItemText flipItem) {
    // alignTexts comes from a debug setting read once in PageLayoutParams, so with that setting
    // off every text item keeps its stored rect.
    if (!ctx.isAlignTexts()) return null;

    FlipPageText pageText = flipItem.getContent();
    if (pageText == null) return null;

    FlipPageTextAttrs textAttrs = pageText.getAttrs();
    if (textAttrs == null) return null;

    // Measures the text as a single line. Width comes from measureText, and height is descent
    // minus ascent, with ascent negative. Example: ascent -18.5 and descent 4.9 give a height of
    // 23.4. Null text is measured as "" and gives width 0. Each call builds a fresh Paint.
    Supplier<PageItemSize> getTextSize = () -> {
      Paint textPaint = new Paint();
      textPaint.setTextSize((float) textAttrs.getTextSize());

      int typeStyle = Typeface.NORMAL;
      if (textAttrs.isBold()) {
        typeStyle |= Typeface.BOLD;
      }
      if (textAttrs.isItalic()) {
        typeStyle |= Typeface.ITALIC;
      }

      // Typeface.create applies the combined style to the base font. Bold and italic together give
      // BOLD_ITALIC.
      Typeface textTypeFace = Typeface.create(LupaFont.OPENSANS.getTypeface(ctx.getContext()), typeStyle);
      textPaint.setTypeface(textTypeFace);
      textPaint.setUnderlineText(textAttrs.isUnderline());

      String text = pageText.getText();
      if (text == null) {
        text = "";
      }

      Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
      double textWidth = textPaint.measureText(text);
      double textHeight = fontMetrics.descent - fontMetrics.ascent;
      return new PageItemSize(textWidth, textHeight);
    };
    // Passing true selects textHorzSolidPadding and false selects textHorzPadding. The cover
    // branch passes true for edge-aligned text and false for centered text.
    Function<Boolean, Double> getHorzPadding = (horzCenter) -> (double) (horzCenter ? ctx.getFormat().textHorzSolidPadding(textAttrs.getTextSize()) : ctx.getFormat().textHorzPadding(textAttrs.getTextSize()));
    // Outside the cover, the box is sized to the text plus padding on each side and centered
    // vertically on the stored rect. Only the horizontal anchor depends on the text direction.
    if (!ctx.isInCover()) {
      // Multi-line layout text keeps its stored rect, so addPageItems uses the original percent
      // rect.
      if (flipItem.isTextInLayout()) {
        return null;
      }

      // An LTR result anchors the box to the left edge. Every other directionality result anchors
      // it to the right edge.
      final var getDirection = TextUtil.StringDirectionality.detect(pageText.getText());
      FlipPageTextAttrs.TextAlign textAlign = getDirection == TextUtil.StringDirectionality.LTR ? FlipPageTextAttrs.TextAlign.LEFT : FlipPageTextAttrs.TextAlign.RIGHT;
      PageItemSize textSize = getTextSize.get();
      double horzPadding = getHorzPadding.apply(false);
      double vertPadding = ctx.getFormat().textVertPadding(textAttrs.getTextSize());
      // Example: text width 120 and horizontal padding 10 give width 140. Height 23.4 with
      // vertical padding 6 gives 35.4.
      double rectWidth = textSize.getWidth() + 2 * horzPadding;
      double rectHeight = textSize.getHeight() + 2 * vertPadding;

      // The threshold is a percentage of the item width. With threshold 80 and item width 200 the
      // limit is 160, so a 170-wide box snaps to the full 200. Height is never capped.
      if (rectWidth > ctx.getFormat().getTextCenterThreshold() / 100.0 * itemRect.getWidth())
        rectWidth = itemRect.getWidth();

      double xPos;
      // Centers the box on the item's middle. Example: y 50, height 100 and box height 35.4 give
      // 50 + 50 - 17.7 = 82.3.
      double yPos = (itemRect.getY() + itemRect.getHeight() / 2f) - rectHeight / 2f;
      switch (textAlign) {
        case LEFT:
          xPos = itemRect.getX();
          break;

        case RIGHT:
          // Keeps the box's right edge on the item's right edge. Example: x 20, width 200 and box
          // width 140 give x 80.
          xPos = (itemRect.getX() + itemRect.getWidth() - rectWidth);
          break;

        default:
          xPos = (itemRect.getX() + itemRect.getWidth() / 2f - rectWidth / 2f);
          break;
      }

      Loggy.debug("PageLayoutConstructor", "adjustPageItemRect_Text - page title -"
              + "\n w: " + rectWidth
              + "\n h: " + rectHeight
              + "\n f.s:" + textAttrs.getTextSize()
              + "\n text.h: " + textSize.getHeight()
              + "\n pad.v: " + vertPadding
              + "\n s: " + pageText.getText());

      return new PageItemRect(xPos, yPos, rectWidth, rectHeight);
    }
    else {
      // Rotated cover items always stay centered. Edge detection runs only when rotation is
      // exactly zero.
      boolean isUnrotated = flipItem.getRotation() == 0f;
      FlipPageTextAttrs.TextAlign textAlign = FlipPageTextAttrs.TextAlign.CENTER;  // center by default
      if (isUnrotated) {
        // The right-edge test runs first, so an item touching both trim lines is treated as LEFT.
        // The LEFT case below pins the box's right edge and lets it extend leftward.
        if ((itemRect.getX() + itemRect.getWidth()) >= pageSize.getWidth() - ctx.getFormat().getCoverBleedWidth()) {
          textAlign = FlipPageTextAttrs.TextAlign.LEFT;
        }
        else if (itemRect.getX() <= ctx.getFormat().getCoverBleedWidth()) {
          textAlign = FlipPageTextAttrs.TextAlign.RIGHT;
        }
      }
      PageItemSize textSize = getTextSize.get();
      // Edge-anchored boxes use the solid padding and centered ones use the normal padding,
      // matching the lambda's true/false mapping.
      double horzPadding = getHorzPadding.apply(textAlign != FlipPageTextAttrs.TextAlign.CENTER);
      double rectWidth = textSize.getWidth() + 2 * horzPadding;
      double newWidth = rectWidth;

      if (isUnrotated) {
        // Only unrotated boxes are capped, at cover width minus bleed. Example: cover 1000 and
        // bleed 30 cap the width at 970. The cap does not depend on the item's own width.
        double coverWidth = ctx.getFormat().getCoverWidth() - ctx.getFormat().getCoverBleedWidth();
        if (rectWidth > coverWidth) {
          newWidth = coverWidth;
        }
      }
      Loggy.debug("PageLayoutConstructor", "adjustPageItemRect_Text - cover -"
              + "\n w: " + rectWidth
              + "\n nw: " + newWidth
              + "\n old.w: " + itemRect.getWidth()
              + "\n f.s:" + textAttrs.getTextSize()
              + "\n my.align: " + textAlign
              + "\n tree.align: " + textAttrs.getTextAlign()
              + "\n s: " + pageText.getText());

      double dx;
      switch (textAlign) {
        case LEFT:
          // The right edge is the smaller of the item's right edge and the trim line. Example: x
          // 900, width 150, page width 1020, bleed 30 give min(1050, 990) = 990, so dx = 990 - 140
          // = 850.
          dx = Math.min(itemRect.getX() + itemRect.getWidth(), pageSize.getWidth() - ctx.getFormat().getCoverBleedWidth()) - newWidth;
          return new PageItemRect(dx, itemRect.getY(), newWidth, itemRect.getHeight());

        case RIGHT:
          // The left edge is never placed inside the bleed. Example: x 10 with bleed 30 gives dx
          // 30.
          dx = Math.max(itemRect.getX(), ctx.getFormat().getCoverBleedWidth());
          return new PageItemRect(dx, itemRect.getY(), newWidth, itemRect.getHeight());

        default:
          // Example: x 100, width 300, new width 140 give dx = 100 + 150 - 70 = 180. In every
          // cover case, y and height come unchanged from the stored rect.
          dx = itemRect.getX() + itemRect.getWidth() / 2f - newWidth / 2f;
          return new PageItemRect(dx, itemRect.getY(), newWidth, itemRect.getHeight());
      }
    }
  }

  /**
   * Dispatches on runtime type, and the first matching instanceof wins. An item of none of these
   * types gets no content here, but addPageItems still builds its frame, background, border and
   * children.
   */
  public final void addPageItem(LayoutContext ctx, PageLayoutParams.ItemLayoutParams itemLayoutParams, FlipPageItem flipItem) {
    if (flipItem instanceof FlipPageItemImage) {
      addImageItem(ctx, itemLayoutParams, (FlipPageItemImage) flipItem);
    }
    else if (flipItem instanceof FlipPageItemText) {
      addTextItem(ctx, itemLayoutParams, (FlipPageItemText) flipItem);
    }
    else if (flipItem instanceof FlipPageItemEmptyContainer) {
      addEmptyContainer(ctx, itemLayoutParams, flipItem);
    }
    else if (flipItem instanceof FlipPageItemRegion) {
      addRegion(ctx, itemLayoutParams, (FlipPageItemRegion) flipItem);
    }
    else if (flipItem instanceof FlipPageItemSpine) {
      addSpine(ctx, itemLayoutParams, flipItem);
    }
  }

  /**
   * Inflates without attaching so the layout's own params are applied, then adds the view
   * explicitly. Both ids must exist in the inflated layout, because the views are used without
   * null checks.
   */
  public final void addEmptyContainer(LayoutContext ctx, PageLayoutParams.ItemLayoutParams itemLayoutParams, FlipPageItem flipItem) {
    LayoutInflater li = LayoutInflater.from(ctx.getContext());
    View rootView = li.inflate(StyleIds.emptyContainer, itemLayoutParams.container, false);

    View emptyMessage = rootView.findViewById(LupaGroupResourceIds.emptyMessage);
    View emptyView = rootView.findViewById(LupaGroupResourceIds.emptyView);
    // Either editing mode shows the message. Read-only pages show the placeholder view instead.
    if (ctx.isImagesEditable() || ctx.isEditable()) {
       emptyMessage.setVisibility(View.VISIBLE);
       emptyView.setVisibility(View.GONE);
    }
    else {
       emptyMessage.setVisibility(View.GONE);
       emptyView.setVisibility(View.VISIBLE);
    }

    itemLayoutParams.container.addView(rootView);
  }

  /**
   * Image-layer items take the photo path, which also handles captions. Other images load only
   * from a non-empty source, as v3 files or through Volley. Every view added through
   * itemLayoutParams gets the item's WRAP_CONTENT or MATCH_PARENT width and height.
   */
  public final void addImageItem(LayoutContext ctx, PageLayoutParams.ItemLayoutParams itemLayoutParams, FlipPageItemImage flipItem) {
    if (flipItem.isImageLayer()) {
      addPhotoImage(ctx, itemLayoutParams, flipItem,
              itemLayoutParams.<MatrixImageView>addView(new MatrixImageView(ctx.getContext())));
    }
    else {
      String imageUri = flipItem.getSource();
      if (!TextUtils.isEmpty(imageUri)) {
        if (flipItem.isV3Image()) {
          loadImageAsync(ctx, itemLayoutParams, flipItem,
                  itemLayoutParams.<MatrixImageView>addView(new MatrixImageView(ctx.getContext())), imageUri);
        }
        else {
          loadImageIntoView(ctx, itemLayoutParams, flipItem,
                  itemLayoutParams.<MatrixImageView>addView(new MatrixImageView(ctx.getContext())), imageUri);
        }
      }
    }
  }

  /**
   * Volley decodes the image no larger than the item's pixel size. Volley can call onResponse
   * first with isImmediate true and a null bitmap, so notifyChange(false) may come before the real
   * result.
   */
  public final void loadImageIntoView(LayoutContext ctx, PageLayoutParams.ItemLayoutParams itemLayoutParams, FlipPageItemImage flipItem, ImageView view, String imageUri) {
    imageProvider.getImageLoader().get(imageUri, new ImageLoader.ImageListener() {
              @Override
              public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                  view.setImageBitmap(bitmap);
                }
                ctx.notifyChange(bitmap != null);
              }

              @Override
              public void onErrorResponse(VolleyError error) {
              }
            }, itemLayoutParams.size.getWidth(), itemLayoutParams.size.getHeight());
  }

  public final void loadImageAsync(LayoutContext ctx,
                              PageLayoutParams.ItemLayoutParams itemLayoutParams,
                              FlipPageItemImage flipItem,
                              ImageView view, String imageUri) {
    LupaImageLoaderSize imageSize = LupaImageLoaderSize.MEDIUM;
    // Example: a 180x120 item gives max 180 and loads THUMB. A 0x0 size, or anything over 200,
    // loads MEDIUM.
    double maxSize = Math.max(itemLayoutParams.size.getWidth(), itemLayoutParams.size.getHeight());
    if (maxSize > 0 && maxSize <= 200) {
      imageSize = LupaImageLoaderSize.THUMB;
    }
    // FIT_XY stretches the bitmap to the view and ignores its aspect ratio.
    view.setScaleType(ImageView.ScaleType.FIT_XY);
    // transform passes the bitmap through unchanged. accept sets it only when non-null but calls
    // notifyChange every time, so failed loads are reported as false.
    BitmapProcessor processor = new BitmapProcessor() {
      @Override
      public Bitmap transform(Bitmap bitmap) {
        return bitmap;
      }

      @Override
      public void accept(Bitmap bitmap) {
        if (bitmap != null) {
          view.setImageBitmap(bitmap);
        }
        ctx.notifyChange(bitmap != null);
      }
    };

    // The fallback URL comes from the format's cover or page background URL set, chosen by
    // isInCover and keyed by item id.
    imageLoader.loadCachedFile(imageUri,
            ctx.getFormat().getBgUrls(ctx.isInCover()).getUrlFor(flipItem.getId()),
            imageSize,
            itemLayoutParams.size.getWidth(), itemLayoutParams.size.getHeight(),
            ctx.getPageId(), cacheEnabled, processor);
  }

  /**
   * Picks a version key, starts an async load whose processor applies crop and orientation, then
   * adds the caption strip. The caption is added even when no load is started.
   */
  public final void addPhotoImage(LayoutContext ctx,
                             PageLayoutParams.ItemLayoutParams itemLayoutParams,
                             FlipPageItemImage flipItem,
                             MatrixImageView imageView) {
    String version = flipItem.getId();
    // Without a crop rect the item id is the key. With one, the source name is used minus its last
    // extension. Example: "photo.v2.jpg" becomes "photo.v2", while ".jpg" has its first dot at 0
    // and stays whole.
    if (flipItem.getCropPercentRect() != null) {
      version = flipItem.getSource();
      int lastDotIndex = version.indexOf(".");
      if (lastDotIndex > 0) {
        version = version.substring(0, version.lastIndexOf("."));
      }
    }
    if (version != null) {
      LupaImageLoaderSize maxImageSize = LupaImageLoaderSize.MEDIUM;
      int originalWidth = flipItem.getOriginalWidth();
      int originalHeight = flipItem.getOriginalHeight();
      // Uses the same THUMB threshold as the other loaders: a largest pixel side of 1 to 200.
      double maxSize = Math.max(itemLayoutParams.size.getWidth(), itemLayoutParams.size.getHeight());
      if (maxSize > 0 && maxSize <= 200) {
        maxImageSize = LupaImageLoaderSize.THUMB;
      }
      BitmapProcessor processor = new BitmapProcessor() {
        @Override
        public void setCallback(ImageCache.ColorFancy imageResultInfo) {
          // With imageFancy on, the result's hex color becomes an opaque background behind the
          // image. An unparsable value gives white.
          if (ctx.isImageFancy()) {
            imageView.setBackgroundColor(toColor(imageResultInfo.hexColor, 1.0, false));
          }
        }

        @Override
        public Bitmap transform(Bitmap bitmap) {
          // drawMatrix skips every pixel transform here. accept() applies the same crop and
          // orientation as a view matrix instead, so exactly one of the two paths runs.
          if (!ctx.isDrawMatrix() && bitmap != null) {
            FlipImageCropPosition cropRect = flipItem.getCropPercentRect();
            ExifOrientation orientation = flipItem.getOrientation();
            // With an EXIF orientation, the crop rect is resolved against the oriented, aligned
            // item size before any pixels move. The bitmap is then flipped, then rotated, then
            // cropped in the rotated pixel space. Reordering these steps changes which pixels the
            // crop selects. Without a crop rect the bitmap is only flipped and rotated.
            if (orientation != ExifOrientation.NOTUSED) {
              // ExifRotation turns the EXIF orientation into mirror flags and a rotation angle.
              ExifRotation state = new ExifRotation(orientation);
              PageItemSize itemSize = PageTransforms.computeItemSize(flipItem.getAlign(), state, bitmap.getWidth(), bitmap.getHeight());
              Rect absRect = cropRect != null ? cropRect.toPercentRect().toRect(itemSize).toRect() : null;

              boolean hFlip = state.isMirrorHorizontal();
              boolean vFlip = state.isMirrorVertical();
              if (hFlip || vFlip) {
                bitmap = new ImageUtility().flip(bitmap, hFlip, vFlip);
              }
              // The item's align angle adds to the EXIF rotation. Example: EXIF 90 plus align 90
              // rotates by 180. A total of 0 skips the rotate call entirely.
              float degRotation = state.getRotationDegrees() + flipItem.getAlign();
              if (degRotation != 0) {
                bitmap = new ImageUtility().rotate(bitmap, degRotation);
              }
              if (absRect != null) bitmap = ImageUtility.decodeRegion(bitmap, absRect);  // crop in pixels
            }
            else {
              if (cropRect != null) {
                // Without EXIF orientation, the percent crop is resolved against the bitmap's own
                // size and cut with cropToAspect from its top-left point and size.
                Rect absRect = cropRect.toPercentRect().toRect(new PageItemSize(bitmap.getWidth(), bitmap.getHeight())).toRect();
                bitmap = ImageUtility.cropToAspect(bitmap,
                        new Point(absRect.left, absRect.top),
                        new Size2(absRect.width(), absRect.height()));
              }   // else keep original
            }
          }   // else keep original
          return bitmap;
        }

        @Override
        public void accept(Bitmap bitmap) {
          if (bitmap != null) {
            // The matrix path runs only with drawMatrix on and a crop rect present. Without a crop
            // rect the view keeps its default scale type. The matrix is set before MATRIX is
            // selected, so the first layout already uses it.
            if (ctx.isDrawMatrix() && flipItem.getCropPercentRect() != null) {
              // A null state tells buildTransform there is no EXIF orientation to undo.
              ExifRotation state = flipItem.getOrientation() != ExifOrientation.NOTUSED ? new ExifRotation(flipItem.getOrientation()) : null;
              imageView.setPercentMatrix(PageTransforms.buildTransform(flipItem.getAlign(), state,
                      flipItem.getCropPercentRect().toPercentRect(), bitmap.getWidth(), bitmap.getHeight()));
              imageView.setScaleType(ImageView.ScaleType.MATRIX);
            }
            imageView.setImageBitmap(bitmap);
          }   // else skip
          ctx.notifyChange(bitmap != null);
        }
      };
      // Loads by book id and version key. The original dimensions and the size class bound the
      // decode, and the result is handed to the processor above.
      imageLoader.loadImageInternal(ctx.getBookId(), version, null,
              maxImageSize, originalWidth, originalHeight,
              ctx.getPageId(), cacheEnabled, processor);
    }
    addPhotoText(ctx, itemLayoutParams, flipItem, flipItem.getImageText());
  }

  /**
   * Adds a one-line caption strip over or below the photo. It is skipped in the cover and
   * when the text or attrs are null.
   */
  public final void addPhotoText(LayoutContext ctx,
                            PageLayoutParams.ItemLayoutParams itemLayoutParams,
                            FlipPageItemImage flipItem, FlipPageText pageText) {
    // Cover photos never get captions.
    if (ctx.isInCover() || pageText == null) {
      return;
    }

    FlipPageTextAttrs pageTextAttrs = pageText.getAttrs();
    if (pageTextAttrs == null) {
      return;
    }

    String text = pageText.getText();
    if (text == null) {
      text = "";
    }

    Paint textPaint = new Paint();
    textPaint.setTextSize((float) pageTextAttrs.getTextSize());
    int typeStyle = Typeface.NORMAL;
    if (pageTextAttrs.isBold()) {
      typeStyle |= Typeface.BOLD;
    }
    if (pageTextAttrs.isItalic()) {
      typeStyle |= Typeface.ITALIC;
    }
    Typeface typeFace = LupaFont.OPENSANS.getTypeface(ctx.getContext());
    textPaint.setTypeface(Typeface.create(typeFace, typeStyle));
    textPaint.setUnderlineText(pageTextAttrs.isUnderline());
    // Measures the caption exactly like the text-rect lambda in adjustTextRect: single-line width
    // from measureText, plus ascent-to-descent height.
    double textWidth = textPaint.measureText(text);
    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    double textHeight = fontMetrics.descent - fontMetrics.ascent;
    double rectWidth = textWidth + 2 * ctx.getFormat().textHorzPadding(pageTextAttrs.getTextSize());
    double rectHeight = textHeight + 2 * ctx.getFormat().textVertPadding(pageTextAttrs.getTextSize());
    Loggy.debug("PageLayoutConstructor", "createPageItem_Image_Photo_Text -"
            + (pageTextAttrs.isBold() ? "b" : "")
            + (pageTextAttrs.isItalic() ? "i" : "")
            + (pageTextAttrs.isUnderline() ? "u" : "")
            + " t.w: " + textWidth
            + " w: " + rectWidth
            + " img.w: " + itemLayoutParams.rect.getWidth()
            + " f.s:" + pageTextAttrs.getTextSize()
            + " s: " + text
            + " v.a: " + pageTextAttrs.getVertAlign());

    PercentFrameLayoutExt.PercentLayoutParams lp = new PercentFrameLayoutExt.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    PercentLayoutHelper.PercentLayoutInfo percentParams = lp.getPercentLayoutInfo();
    // BELOW sets the top margin to 100%, placing the strip entirely under the photo rect.
    // Otherwise the strip is bottom-aligned inside it. Example: rect height 400 and strip height
    // 40 give (400 - 40) / 400 = 0.9.
    if (pageTextAttrs.getVertAlign() == FlipPageTextAttrs.VertAlign.BELOW) {
      percentParams.topMarginPercent = 1f;
    }
    else {
      percentParams.topMarginPercent = (float) ((itemLayoutParams.rect.getHeight() - rectHeight) / itemLayoutParams.rect.getHeight());
    }
    // Example: 40 / 400 = 0.1, so the strip fills the bottom tenth.
    percentParams.heightPercent = (float) (rectHeight / itemLayoutParams.rect.getHeight());

    // Special formats always use full width. So does text at least threshold percent of the photo
    // width. Example: threshold 80 and width 300 give a limit of 240.
    if (ctx.isSpecialFormat() || textWidth >= ctx.getFormat().getTextCenterThreshold() / 100.0 * itemLayoutParams.rect.getWidth()) {
      percentParams.widthPercent = 1f;
    }
    else {
      percentParams.widthPercent = (float) (rectWidth / itemLayoutParams.rect.getWidth());
      // RTL text gets a left margin so the strip hugs the right edge, and LTR text gets a right
      // margin so it hugs the left. Example: width 300 and strip 120 give a margin of 0.6.
      if (TextUtil.isRtl(text)) {
        percentParams.leftMarginPercent = (float) ((itemLayoutParams.rect.getWidth() - rectWidth) / itemLayoutParams.rect.getWidth());
      }
      else {
        percentParams.rightMarginPercent = (float) ((itemLayoutParams.rect.getWidth() - rectWidth) / itemLayoutParams.rect.getWidth());
      }
    }

    PercentFrameLayoutExt rectLayout = new PercentFrameLayoutExt(ctx.getContext());
    rectLayout.setLayoutParams(lp);
    itemLayoutParams.container.addView(rectLayout);

    PercentTextView textView = new PercentTextView(ctx.getContext());
    FlipPageTextBox textBox = flipItem.getImageTextBox();
    if (textBox != null) {
      String backgroundColor = textBox.getBackgroundColor();
      if (!TextUtils.isEmpty(backgroundColor)) {
        // The background is painted only for a non-empty color. The text color is always
        // converted, so one that fails to parse becomes white.
        textView.setBackgroundColor(convertColor(backgroundColor, textBox.getBackgroundOpacity(), ctx.isForceOpacity()));
      }
      textView.setTextColor(convertColor(textBox.getTextColor(), textBox.getTextOpacity(), ctx.isForceOpacity()));
    }  // else use default
    textView.setText(text);
    textView.setTypeface(typeFace, typeStyle);
    // Font size is a fraction of the strip height. Example: text size 16 in a 40-high strip gives
    // 0.4.
    textView.setPercentFontSize((float) (pageTextAttrs.getTextSize() / rectHeight));
    textView.setAutoSizeText(ctx.isAutoSizeText());
    textView.setMaxLines(1);
    if (pageTextAttrs.isUnderline()) {
      int flags = textView.getPaintFlags();
      flags |= Paint.UNDERLINE_TEXT_FLAG;
      textView.setPaintFlags(flags);
    }
    textView.setGravity(Gravity.CENTER);
    textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    rectLayout.addView(textView);
  }

  public final void addRegion(LayoutContext ctx,
                         PageLayoutParams.ItemLayoutParams itemLayoutParams,
                         FlipPageItemRegion flipItem) {
  }

  public final void addSpine(LayoutContext ctx,
                        PageLayoutParams.ItemLayoutParams itemLayoutParams,
                        FlipPageItem pageItem) {
  }

  /**
   * Skips items with no content or attrs. The view is added before styling, so it exists even if a
   * later step throws.
   */
  public final void addTextItem(LayoutContext ctx,
                           PageLayoutParams.ItemLayoutParams itemLayoutParams,
                           FlipPageItemText flipItem) {
    FlipPageText pageText = flipItem.getContent();
    if (pageText == null) return;

    FlipPageTextAttrs pageTextAttrs = pageText.getAttrs();
    if (pageTextAttrs == null) return;

    PercentTextView textView = itemLayoutParams.<PercentTextView>addView(new PercentTextView(ctx.getContext()));
    // Line separators are normalized only for multi-line layout text. Single-line titles keep
    // their raw text.
    String text = flipItem.isTextInLayout() ? TextSplitter.normalizeLineSeparators(pageText.getText()) : pageText.getText();
    textView.setText(text);

    // The multiplier applies only when positive. Zero or a negative value keeps the view's default
    // spacing.
    if (pageTextAttrs.getLineSpaceFactor() > 0) {
      textView.setLineSpacing(0f, (float) pageTextAttrs.getLineSpaceFactor());
    }
    // The rect height is the unit for font size and all four paddings. Example: text size 24 in a
    // 60-high rect gives font fraction 0.4.
    double dim = itemLayoutParams.rect.getHeight();
    textView.setPercentFontSize((float) (pageTextAttrs.getTextSize() / dim));
    textView.setAutoSizeText(ctx.isAutoSizeText());

    Typeface typeFace = LupaFont.OPENSANS.getTypeface(ctx.getContext());
    int typeStyle = Typeface.NORMAL;
    if (pageTextAttrs.isBold()) {
      typeStyle |= Typeface.BOLD;
    }
    if (pageTextAttrs.isItalic()) {
      typeStyle |= Typeface.ITALIC;
    }
    textView.setTypeface(typeFace, typeStyle);
    if (pageTextAttrs.isUnderline()) {
      int flags = textView.getPaintFlags();
      flags |= Paint.UNDERLINE_TEXT_FLAG;
      textView.setPaintFlags(flags);
    }

    double leftPadding;
    double rightPadding;
    double topPadding;
    double bottomPadding;
    // Layout text wraps freely, aligns horizontally per its attrs with center as the default, and
    // is always centered vertically.
    if (flipItem.isTextInLayout()) {
      textView.setMaxLines(Integer.MAX_VALUE);
      int gravity = Gravity.CENTER_HORIZONTAL;
      switch (flipItem.getContent().getAttrs().getTextAlign()) {
        case LEFT:
          gravity = Gravity.LEFT;
          break;
        case RIGHT:
          gravity = Gravity.RIGHT;
          break;
        default:
          break;
      }
      gravity |= Gravity.CENTER_VERTICAL;
      textView.setGravity(gravity);

      // Horizontal padding is also divided by the height, not the width. Example: padding 12 and
      // height 60 give 0.2 on each side.
      leftPadding = ctx.getFormat().textHorzPadding(pageTextAttrs.getTextSize()) / dim;
      rightPadding = leftPadding;
      topPadding = ctx.getFormat().textVertPadding(pageTextAttrs.getTextSize()) / dim;
      bottomPadding = topPadding;
    }
    else {
      // Titles stay on one centered line with no padding, because adjustTextRect already sized the
      // rect around the text.
      textView.setMaxLines(1);
      textView.setGravity(Gravity.CENTER);
      leftPadding = 0f;
      rightPadding = 0f;
      topPadding = 0f;
      bottomPadding = 0f;
    }
    textView.setPercentLeftPadding((float) leftPadding);
    textView.setPercentRightPadding((float) rightPadding);
    textView.setPercentTopPadding((float) topPadding);
    textView.setPercentBottomPadding((float) bottomPadding);
    // getTextBox is dereferenced without a check, so text items must carry a text box.
    textView.setTextColor(convertColor(flipItem.getTextBox().getTextColor(),
            flipItem.getTextBox().getTextOpacity(), ctx.isForceOpacity()));
  }

  /**
   * Called recursively. maxRank grows by one per nesting level. groupRect is non-null only at the
   * top level, where percent rects are taken relative to the viewport.
   */
  public final void addPageItems(LayoutContext ctx, PercentFrameLayoutExt container,
                            ArrayList<FlipPageItem> items, int maxRank, int containerWidth,
                            PageItemSize pageSize, PageItemRect groupRect) {
    for (FlipPageItem flipItem : items) {
      // Only the item being dragged, and only when the session's cover flag matches the
      // in-cover flag, counts as dragging. Its drop view becomes the session's parent drop
      // and no content is built for it.
      boolean isDragging = ctx.getDragSession() != null
              && ctx.getDragSession().getDragView().getDragId()
              .equals(flipItem.getId())
              && ctx.getDragSession().isCover() == ctx.isInCover();

      // Converts the stored percent rect into page units for the current parent size.
      PageItemRect itemRect = flipItem.getPercentRect().toRect(pageSize);
      PageItemRect imagesItemRect = createTextRect(ctx, maxRank, containerWidth, pageSize, itemRect, flipItem);
      if (imagesItemRect == null) {
        imagesItemRect = itemRect;
      }
      PageItemPercentRect imagesPercentRect;
      // Top-level rects are made relative to the viewport. Nested rects are made relative to the
      // parent item's size.
      if (groupRect != null) {
        imagesPercentRect = PageItemPercentRect.fromRelativeRect(imagesItemRect, groupRect);
      }
      else {
        imagesPercentRect = PageItemPercentRect.fromRect(imagesItemRect, pageSize);
      }

      if (!imagesPercentRect.equals(flipItem.getPercentRect())) {
        PageItemPercentRect p2 = flipItem.getPercentRect();
        Loggy.debug("PageLayoutConstructor", "Old p.r: -" + " x: " + p2.getX() + " y: " + p2.getY() + " w: " + p2.getWidth() + " h: " + p2.getHeight());
        Loggy.debug("PageLayoutConstructor", "New p.r: -" + " x: " + imagesPercentRect.getX() + " y: " + imagesPercentRect.getY() + " w: " + imagesPercentRect.getWidth() + " h: " + imagesPercentRect.getHeight());
      }

      // Pixel width comes from the parent's pixel width. Example: 1080 × 0.25 = 270. Height keeps
      // the rect's aspect through getHeightRatio. That width becomes containerWidth for the
      // children.
      int width = (int) (containerWidth * imagesPercentRect.getWidth());
      int height = (int) (width * imagesItemRect.toSize().getHeightRatio());

      // A zero width or height means WRAP_CONTENT with no percent override. A non-zero one means
      // MATCH_PARENT, which the percent value then overrides.
      int layoutWidth = flipItem.getWidth() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
      int layoutHeight = flipItem.getHeight() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
      PercentFrameLayoutExt.PercentLayoutParams lp = new PercentFrameLayoutExt.PercentLayoutParams(layoutWidth, layoutHeight);
      PercentLayoutHelper.PercentLayoutInfo percentParams = lp.getPercentLayoutInfo();
      lp.gravity = Gravity.NO_GRAVITY;
      // An alignment flag replaces the left margin with gravity, so the item's x is ignored on
      // that axis. The vertical block works the same way.
      if (flipItem.hasAlignHorizontal()) {
        if (flipItem.isHorizontalLeft()) {
          lp.gravity |= Gravity.LEFT;
        }else if (flipItem.isHorizontalCenter()) {
          lp.gravity |= Gravity.CENTER_HORIZONTAL;
        }else if (flipItem.isHorizontalRight()) {
          lp.gravity |= Gravity.RIGHT;
        }
      }else{
        percentParams.leftMarginPercent = (float) imagesPercentRect.getX();
      }
      if (flipItem.hasAlignVertical()) {
        if (flipItem.isVerticalTop()) {
          lp.gravity |= Gravity.TOP;
        }else if (flipItem.isVerticalCenter()) {
          lp.gravity |= Gravity.CENTER_VERTICAL;
        }else if (flipItem.isVerticalBottom()) {
          lp.gravity |= Gravity.BOTTOM;
        }
      }else{
        percentParams.topMarginPercent = (float) imagesPercentRect.getY();
      }
      if (flipItem.getWidth() != 0) {
        percentParams.widthPercent = (float) imagesPercentRect.getWidth();
      }
      if (flipItem.getHeight() != 0) {
        percentParams.heightPercent = (float) imagesPercentRect.getHeight();
      }
      // Images items count as droppable only when image editing is on. Selectable regions need
      // region selection on and must be outside the cover.
      boolean isImagesItem = ctx.isImagesEditable() && isImagesItem(flipItem);
      // This is the size of the current sibling list, not of the whole page, and it is passed to
      // ContainerDragTarget.
      int childrenCount = items.size();
      boolean isSelectableRegion = ctx.isRegionsSelectable() && !ctx.isInCover() && isSelectableRegion(flipItem);
      boolean isEmptyContainer = (ctx.isImagesEditable() || ctx.isEditable()) && (flipItem instanceof FlipPageItemEmptyContainer);
      PercentFrameLayoutExt itemView;
      PercentFrameLayoutExt rectLayout;
      // Droppable items get a DropView with a hidden border and a drop type. The type is
      // IMAGE_SINGLE for images items, EMPTY_IMAGE for empty containers and IMAGE_REGION
      // otherwise.
      if (isImagesItem || isSelectableRegion || isEmptyContainer) {
        DropView dropView = new DropView(ctx.getContext());
        dropView.setClipChildren(false);
        dropView.setDropId(flipItem.getId());
        dropView.setBorderColor(ctx.getContext().getResources().getColor(ColorIds.dropBorder));
        dropView.setBorderWidth(ctx.getContext().getResources().getDimension(DimenIds.dropBorderWidth));
        dropView.setBorderVisible(false);

        if (isImagesItem) {
          dropView.setDropType(DropView.DropType.IMAGE_SINGLE);
        }
        else if (isEmptyContainer) {
          dropView.setDropType(DropView.DropType.EMPTY_IMAGE);
        }
        else {
          dropView.setDropType(DropView.DropType.IMAGE_REGION);
        }
        dropView.setInCover(ctx.isInCover());

        // onDown must return true, or GestureDetector would not report the later tap or long press
        // for this gesture.
        GestureDetector gestureDetector = new GestureDetector(ctx.getContext(), new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onDown(MotionEvent e) {
            return true;
          }

          @Override
          public boolean onSingleTapUp(MotionEvent e) {
            // Taps reach the click listener only for images items and empty containers. Regions
            // react only to long press.
            if (ctx.getItemClickListener() != null && (isImagesItem || isEmptyContainer)) {
              dropView.playSoundEffect(SoundEffectConstants.CLICK);
              ctx.getItemClickListener().onItemClick(flipItem);
            }
            return true;
          }

          @Override
          public void onLongPress(MotionEvent e) {
            DragView dragView = null;
            // A long press starts a drag only when the drop view's first child is a DragView and
            // the drop is not an empty image.
            if (dropView.getChildCount() > 0 && dropView.getDropType() != DropView.DropType.EMPTY_IMAGE) {
              View v = dropView.getChildAt(0);
              if (v instanceof DragView) {
                dragView = (DragView) v;
              }
            }
            if (dragView != null) {
              String dragId = dragView.getDragId();
              DragState dragState = null;
              ClipData.Item item = new ClipData.Item(dragId);
              new ClipData(dragId, new String[0], item);
              float offsetX = e.getX();
              float offsetY = e.getY();
              DragShadow dragShadow;
              if (isImagesItem) {
                dragState = new ContainerDragTarget(ctx.getContext(), dragView, dropView,
                        ctx.isInCover(), ctx.isUseFaces(), childrenCount);
              }
              else {
                dragState = new DragRegionState(ctx.getContext(), dragView, dropView,
                        ctx.isInCover(), ctx.isUseFaces());
                // Region drags move the touch offset from drop-view coordinates into the drag
                // view's coordinates. Example: drop view at (100,200), drag view at (80,150) and
                // touch (10,10) give an offset of (30,60).
                int[] pos = new int[2];
                dropView.getLocationOnScreen(pos);
                int[] imagesPos = new int[2];
                dragState.getDragView().getLocationOnScreen(imagesPos);
                offsetX += pos[0] - imagesPos[0];
                offsetY += pos[1] - imagesPos[1];
              }

              dragShadow = new DragShadow(dragState.getDragView(), (int) offsetX, (int) offsetY);
              // When the drag fails to start, the view stays in place. Only after a successful
              // start is the dragged view taken out of the drop view.
              if (!dragView.startDragAndDrop(null, dragShadow, dragState, 0)) {
                Loggy.debug("PageLayoutConstructor", "createPageItems.onLongPress: startDragAndDrop failed");
                return;
              }
              dropView.removeView(dragState.getDragView());
            }
          }
        });
        dropView.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Touches go through the detector first. An ACTION_UP it did not consume falls back to
            // performClick.
            boolean handled = gestureDetector.onTouchEvent(event);
            if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
              handled = dropView.performClick();
            }
            return handled;
          }
        });
        rectLayout = null;
        // The item being dragged gets no DragView and a null rectLayout, so no content,
        // background, border or children are built for it.
        if (isDragging) {
          ctx.getDragSession().setParentDrop(dropView);
        }
        else {
          DragView dragView = new DragView(ctx.getContext());
          dragView.setLayoutParams(new PercentFrameLayoutExt.PercentLayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT));
          dragView.setDragId(flipItem.getId());
          dropView.addView(dragView);
          rectLayout = dragView;
        }
        itemView = dropView;
      }
      else {
        PercentFrameLayoutExt itemLayout = new PercentFrameLayoutExt(ctx.getContext());
        // Click handling is added for images items, and for text items only when isTextsClickable.
        if ((ctx.getItemClickListener() != null) &&
                (isImagesItem(flipItem) || (ctx.isTextsClickable() && flipItem instanceof FlipPageItemText))) {
          itemLayout.setOnClickListener(v -> {
            itemLayout.playSoundEffect(SoundEffectConstants.CLICK);
            ctx.getItemClickListener().onItemClick(flipItem);
          });
        }
        itemView = itemLayout;
        rectLayout = itemLayout;
      }

      // Layout params go on the outer view. Rotation and content go on rectLayout, which for
      // droppable items is the inner DragView.
      itemView.setLayoutParams(lp);
      container.addView(itemView);

      if (rectLayout != null) {
        // The WRAP_CONTENT or MATCH_PARENT choice is reused for every child view that content
        // helpers add. size carries the pixel estimate.
        PageLayoutParams.ItemLayoutParams itemLayoutParams = ctx.createItemParams(imagesItemRect, imagesPercentRect, layoutWidth, layoutHeight, rectLayout, new Size(width, height));
        // The larger pixel side decides whether the background image loads as THUMB or MEDIUM.
        final double itemScaleFactor = Math.max(itemLayoutParams.size.getWidth(), itemLayoutParams.size.getHeight());

        // Content is added before the background image. That is why the background view is
        // inserted at index 0, behind the content.
        addPageItem(ctx, itemLayoutParams, flipItem);

        Pair<FlipPageBackground, FlipPageBorder> bgNBorder = getBackgroundAndBorder(ctx, flipItem);
        // The color and the image are independent, so a background can set both. The image then
        // covers the color.
        if (FlipPageBackground.isRenderable(bgNBorder.first)) {
          FlipPageBackground background = bgNBorder.first;
          if (background.hasColor()) {
            rectLayout.setBackgroundColor(convertColor(background.getColor(), (float) background.getOpacity(), ctx.isForceOpacity()));
          }
          if (background.hasImageName()) {
            LupaImageLoaderSize imageSize = LupaImageLoaderSize.MEDIUM;
            if (itemScaleFactor > 0 && itemScaleFactor <= 200) {
              imageSize = LupaImageLoaderSize.THUMB;
            }

            ImageView imageView = new ImageView(ctx.getContext());
            itemLayoutParams.addViewAt(imageView, 0);
            imageLoader.loadCachedFile(background.getImageName(),
                    ctx.getFormat().getBgUrls(ctx.isInCover()).getUrlFor(flipItem.getId()),
                    imageSize,
                    itemLayoutParams.size.getWidth(), itemLayoutParams.size.getHeight(),
                    ctx.getPageId(), cacheEnabled, bitmap -> {
                      if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                      }
                      ctx.notifyChange(bitmap != null);
                    });
          }
        }

        // The border is added after the content so it draws on top.
        if (FlipPageBorder.isValid(bgNBorder.second)) {
          FlipPageBorder border = bgNBorder.second;
          PercentBorderView borderView = new PercentBorderView(ctx.getContext());
          borderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          borderView.setBorderColor(convertColor(border.getColor(), (float) border.getOpacity(), ctx.isForceOpacity()));
          // Border width is a fraction of the item's width in page units. Example: 4 / 200 = 0.02.
          borderView.setBorderPercentWidth((float) (border.getWidth() / imagesItemRect.getWidth()));

          rectLayout.addView(borderView);
        }

        // Rotation is applied to rectLayout and skipped at exactly 0.
        float rotation = flipItem.getRotation();
        if (rotation != 0f) {
          rectLayout.setRotation(rotation);
        }

        // Children are laid out inside this item, using its pixel width and page-unit size, with
        // no group rect.
        ArrayList<FlipPageItem> childItems = flipItem.getPageItems();
        if (childItems != null && childItems.size() > 0) {
          rectLayout.setClipChildren(false);
          addPageItems(ctx, rectLayout, childItems, maxRank + 1, width, imagesItemRect.toSize(), null);
        }
      }
    }
  }

  /**
   * Builds the page without bleed guides. Any holes shown before are cleared.
   */
  public void createPageLayoutNoHoles(PageLayoutParams params, PercentFrameLayoutExt container, FlipPage flipPage,
                                      PageItemRect viewport, int containerWidth) {
    createPageLayout(params, container, flipPage, viewport, containerWidth, false);
  }

  /**
   * Rebuilds the container from scratch, then sets hole rects, then marks the layout done. Image
   * callbacks arriving after the last step report isDone true.
   */
  public void createPageLayout(PageLayoutParams params, PercentFrameLayoutExt container, FlipPage flipPage,
                               PageItemRect viewport, int containerWidth, boolean showHoles) {
    PageItemRect pageRect = viewport;
    LayoutContext ctx = new LayoutContext(params);
    StringBuilder message = new StringBuilder("createPageLayout: drag: ");
    DragState dragSession = ctx.getDragSession();
    Loggy.debug("PageLayoutConstructor", message.append(dragSession != null).append(" vp: ").append(viewport).toString());
    PageItemSize pageSize = new PageItemSize(flipPage.getWidth(), flipPage.getHeight());
    // A null viewport means the whole page.
    if (viewport == null) {
      pageRect = new PageItemRect(0.0, 0.0, pageSize.getWidth(), pageSize.getHeight());
    }
    container.removeAllViews();
    addPageItems(ctx, container, flipPage.getPageItems(), 0, containerWidth,
            new PageItemSize(flipPage.getWidth(), flipPage.getHeight()), pageRect);
    // Only PercentFrameLayoutExt2 supports holes. An empty list is still set when showHoles is
    // false, which clears earlier holes.
    if (container instanceof PercentFrameLayoutExt2) {
      ArrayList<PageItemPercentRect> holes = new ArrayList<>();
      if (showHoles) {
        PageItemRect[] holeRects = flipPage.getBleedGuides();
        if (holeRects != null) {
          for (PageItemRect holeRect : holeRects) {
            if (holeRect != null) {
              // Each non-null guide is converted to percent of the viewport's size.
              holes.add(PageItemPercentRect.fromRect(holeRect, pageRect.toSize()));
            }
          }
        }
      }
      ((PercentFrameLayoutExt2) container).setHoles(holes);
    }
    // Runs after all views exist. Loads that complete synchronously during layout notify with
    // isDone false, and later ones with true.
    ctx.markLayoutDone();
  }

  public ImageLoaderManager getImageLoader() {
    return imageLoader;
  }

  /**
   * Snapshot of one item for editing. hidden mirrors the lock flag. hasEmptyChild and dragTarget
   * come from tracing holders through the item's tree.
   */
  public static class ItemState {
    public final FlipPageItem item;
    public final boolean hidden;
    public final FlipTreeUtils.ItemCounts treeInfo;
    public final boolean hasEmptyChild;
    public final boolean dragTarget;

    public ItemState(FlipPageItem item, DragState dragState) {
      this.item = item;
      hidden = item.isLocked();
      treeInfo = FlipTreeUtils.ItemCounts.forItem(item);
      hasEmptyChild = FlipTreeUtils.traceHoldersFrom(item, holder -> holder.item instanceof FlipPageItemEmptyContainer, null, 0);

      // Without a drag session the id is null, so dragTarget is false and no trace runs.
      String dropId = Optional.ofNullable(dragState)
              .map(s -> s.getDragView().getDragId())
              .orElse(null);
      dragTarget = !TextUtils.isEmpty(dropId)
              && FlipTreeUtils.traceHoldersFrom(item, holder -> TextUtils.equals(holder.item.getId(), dropId), null, 0);
    }
  }

  /**
   * Page numbers and start, end, content and region flags for the two halves of one spread.
   */
  public static class PageNeighbors {
    /**
     * Shared and mutable. A content page count above this value makes a non-edge, photo-free
     * spread large when largeBook is set.
     */
    public static int LARGE_BOOK_THRESHOLD = 14;

    public boolean isEmpty = false;
    public NeighborSide leftSide = new NeighborSide();
    public NeighborSide rightSide = new NeighborSide();
    public boolean hasSingle = false;
    public boolean isEdge = false;
    public boolean isLarge = false;

    public PageNeighbors(FlipPage flipPage, int pageRank, int pagesCount,
                         boolean isFrontCover, boolean isBackCover, boolean rtl, boolean largeBook, boolean singleCover) {
      isEmpty = false;
      hasSingle = false;
      isEdge = false;
      isLarge = false;

      // A rank below 1 marks the spread empty and leaves every other field at its default.
      if (pageRank < 1) {
        isEmpty = true; // marker for empty
        return;
      }

      int singleShift = 0;
      if (singleCover && isFrontCover) {
        singleShift++;
      }

      // Two pages per spread, plus one when the front cover is single. Example: rank 3 gives 4,
      // and with a single front cover 5.
      int baseIndex = 0;
      baseIndex = (pageRank - 1) * 2;
      if (singleShift > 0) {
        baseIndex++;
      }

      // RTL swaps the sides, so the left page gets the higher number.
      if (rtl) {
        leftSide.pageNumber = baseIndex + 1;
        rightSide.pageNumber = baseIndex + 0;

        if (isFrontCover && pageRank == 1) {
          if (singleShift > 0) {
            rightSide.hasStart = true;
          }
          else {
            leftSide.hasStart = true;
          }
        }
        // The end marker goes on the spread whose rank is pagesCount - 1.
        if (isBackCover && pageRank == pagesCount - 1) {
          if (singleShift > 0) {
            leftSide.hasEnd = true;
          }
          else {
            if (!isFrontCover) {
              leftSide.hasEnd = true;
            }
            else {
              rightSide.hasEnd = true;
            }
          }
        }
      }
      else {
        leftSide.pageNumber = baseIndex + 0;
        rightSide.pageNumber = baseIndex + 1;

        if (isFrontCover && pageRank == 1) {
          if (singleShift > 0) {
            leftSide.hasStart = true;
          }
          else {
            rightSide.hasStart = true;
          }
        }
        if (isBackCover && pageRank == pagesCount - 1) {
          if (singleShift > 0) {
            rightSide.hasEnd = true;
          }
          else {
            if (!isFrontCover) {
              rightSide.hasEnd = true;
            }
            else {
              leftSide.hasEnd = true;
            }
          }
        }
      }

      // Only the direct children of the first root item are examined.
      ArrayList<FlipPageItem> rootItems = flipPage.getPageItems();
      if (rootItems != null && rootItems.size() > 0) {
        FlipPageItem rootItem = rootItems.get(0);
        ArrayList<FlipPageItem> children = rootItem.getPageItems();
        if (children != null) {
          for (FlipPageItem child : children) {
            // A lay-flat child fills both sides and stops the scan, so later children are ignored.
            // Its region id is stored on the right side only.
            if (child.isLayFlat()) {  // single
              leftSide.hasContent = true;    // both sides
              rightSide.hasContent = true;

              hasSingle = true;
              leftSide.hasRegion = child.isLocked();
              rightSide.hasRegion = child.isLocked();
              if(child instanceof FlipPageItemRegion){
                rightSide.regionId = child.getId();
              }
              break;
            }
            else if (child.isLeft()) {  // left side
              leftSide.hasContent = true;
              // Each child overwrites hasRegion and regionId for its side, so the last child on a
              // side decides them.
              leftSide.hasRegion = child.isLocked();
              if(child instanceof FlipPageItemRegion){
                leftSide.regionId = child.getId();
              }
            }
            else {  // right side
              rightSide.hasContent = true;
              rightSide.hasRegion = child.isLocked();
              if(child instanceof FlipPageItemRegion){
                rightSide.regionId = child.getId();
              }
            }
          }
        }
      }

      // Sides without content get page number 0.
      if (!leftSide.hasContent) {
        leftSide.pageNumber = 0;
      }
      if (!rightSide.hasContent) {
        rightSide.pageNumber = 0;
      }

      // Example: 20 pages with both covers and no single spread give 19 content pages, which is
      // above 14.
      int contentPageCount = hasSingle ? pagesCount : pagesCount - (isFrontCover && isBackCover ? 1 : 0);
      // The first spread and the last two ranks are edges and are never large.
      isEdge = pageRank <= 1 || pageRank >= pagesCount - 1;
      isLarge = largeBook && !isEdge && !hasPhoto() && contentPageCount > LARGE_BOOK_THRESHOLD;
    }

    public boolean hasEndMarker() {
      return leftSide.hasEnd || rightSide.hasEnd;
    }

    public boolean hasPhoto() {
      return leftSide.hasRegion || rightSide.hasRegion;
    }

    public boolean hasFullBleed() {
      return leftSide.hasStart || rightSide.hasStart;
    }

    public static class NeighborSide {
      public boolean hasContent = false;
      public boolean hasRegion = false;
      public int pageNumber = 0;
      public String regionId = null;
      public boolean hasStart = false;
      public boolean hasEnd = false;
    }
  }

  /**
   * Immutable bundle of the options for one layout. The debug and editor settings are read once,
   * here.
   */
  public static class PageLayoutParams{
    public final boolean specialFormat;
    public final boolean alignTexts;
    public final boolean autoSizeText;
    public final boolean forceOpacity;
    public final boolean imageFancy;
    public final boolean useFaces;
    public final Context context;
    public final PageEditCacheItem pageItem;
    public final DragState dragSession;
    public final String bookId;
    public final String pageId;
    public final FlipBookFormat format;
    public final boolean editable;
    public final boolean inCover;
    public final ChangeListener changeListener;
    public final ItemClickListener itemClickListener;
    public final boolean imagesEditable;
    public final boolean textsClickable;
    public final boolean regionsSelectable;
    public final boolean drawMatrix;

    public PageLayoutParams(Context context, PageEditCacheItem pageItem, String bookId, FlipBookFormat format,
                             boolean inCover, boolean editable, String pageId, ChangeListener changeListener, ItemClickListener itemClickListener,
                             boolean imagesEditable, boolean textsClickable, boolean regionsSelectable, DragState dragSession) {
      // The context's application context must be the app's application class, or this cast
      // throws.
      AppSettings settings = ((LupaApplication) context.getApplicationContext()).getSettings();
      this.context = context;
      this.pageItem = pageItem;
      // Book id and format fall back to the page item's tree data when not given. Both stay null
      // when neither is supplied.
      this.bookId = (bookId != null) ? bookId : (pageItem != null ? pageItem.getTreeData().getAlbumToken() : null);
      this.format = (format != null) ? format : (pageItem != null ? pageItem.getTreeData().getTreeFormat() : null);
      this.inCover = inCover;
      this.editable = editable;
      this.pageId = pageId;
      this.changeListener = changeListener;
      this.itemClickListener = itemClickListener;
      this.imagesEditable = imagesEditable;
      this.textsClickable = textsClickable;
      this.regionsSelectable = regionsSelectable;
      this.dragSession = dragSession;
      // True only when the tree's format code equals this constant. A null page item gives false.
      this.specialFormat = (pageItem != null) && (pageItem.getTreeData().getFormat() == 38);
      // autoSizeText is the inverse of this setting.
      this.autoSizeText = !settings.debugFlipFixedSizeText.getValue();
      this.alignTexts = settings.debugFlipAlignTexts.getValue();
      this.drawMatrix = settings.debugFlipDrawMatrix.getValue();
      this.forceOpacity = settings.debugFlipForceOpacity.getValue();
      this.useFaces = settings.editorUseFaces.getValue();
      this.imageFancy = settings.flipImageFancy.getValue();
    }

    /**
     * Read-only layout with no click listener, no editing flags and no drag session.
     */
    public static PageLayoutParams createSimple(Context context, PageEditCacheItem pageItem, boolean inCover,
                                                String pageId, ChangeListener changeListener) {
      return new PageLayoutParams(context, pageItem, null, null, inCover, false, pageId, changeListener,
              null, false, false, false, null);
    }

    /**
     * Book id and format come from the page item. Interaction is set by the listener, flags and
     * drag session.
     */
    public static PageLayoutParams createEditable(Context context, PageEditCacheItem pageItem, boolean inCover,
                                                  String pageId, ChangeListener changeListener, ItemClickListener itemClickListener,
                                                  boolean imagesEditable, boolean textsClickable, boolean regionsSelectable, DragState dragSession) {
      return new PageLayoutParams(context, pageItem, null, null, inCover, false, pageId, changeListener,
              itemClickListener, imagesEditable, textsClickable, regionsSelectable, dragSession);
    }

    /**
     * Always laid out as cover and editable, using the page's own tree format.
     */
    public static PageLayoutParams createFromPage(Context context, String bookId, FlipPage flipPage,
                                                  String pageId, ItemClickListener itemClickListener) {
      return new PageLayoutParams(context, null, bookId, flipPage.getTreeFormat(), true, true, pageId, null,
              itemClickListener, false, false, false, null);
    }

    /**
     * A cover preview with no listeners, so notifyChange calls are dropped.
     */
    public static PageLayoutParams createPreview(Context context, String bookId, FlipPage flipPage, String pageId) {
      return new PageLayoutParams(context, null, bookId, flipPage.getTreeFormat(), true, false, pageId, null,
              null, false, false, false, null);
    }

    public boolean isUseFaces() {
      return useFaces;
    }

    public Context getContext() {
      return context;
    }

    public DragState getDragSession() {
      return dragSession;
    }

    public String getBookId() {
      return bookId;
    }

    public String getPageId() {
      return pageId;
    }

    public ItemLayoutParams createItemParams(PageItemRect itemRect, PageItemPercentRect percentRect,
                                             int width, int height, PercentFrameLayoutExt container, Size size) {
      return new ItemLayoutParams(itemRect, percentRect, width, height, container, size);
    }

    public ItemClickListener getItemClickListener() {
      return itemClickListener;
    }

    public FlipBookFormat getFormat() {
      return format;
    }

    public boolean isAlignTexts() {
      return alignTexts;
    }

    public boolean isAutoSizeText() {
      return autoSizeText;
    }

    public boolean isInCover() {
      return inCover;
    }

    public boolean isEditable() {
      return editable;
    }

    public boolean isDrawMatrix() {
      return drawMatrix;
    }

    public boolean isImagesEditable() {
      return imagesEditable;
    }

    public boolean isRegionsSelectable() {
      return regionsSelectable;
    }

    public boolean isTextsClickable() {
      return textsClickable;
    }

    public boolean isForceOpacity() {
      return forceOpacity;
    }

    public boolean isImageFancy() {
      return imageFancy;
    }

    public boolean isSpecialFormat() {
      return specialFormat;
    }

    /**
     * Ignored when no listener was given.
     */
    public void notifyChange(boolean isChanged, boolean isDone) {
      if (changeListener != null) {
        changeListener.onChanged(isChanged, isDone);
      }
    }

    /**
     * Per-item view factory. width and height are the WRAP_CONTENT or MATCH_PARENT constants
     * chosen in addPageItems. rect is in page units and size in pixels.
     */
    public static class ItemLayoutParams {
      public final PageItemRect rect;
      public final PageItemPercentRect percentRect;
      public final int width;
      public final int height;
      public final PercentFrameLayoutExt container;
      public final Size size;

      public ItemLayoutParams(PageItemRect rect, PageItemPercentRect percentRect,
                               int width, int height, PercentFrameLayoutExt container, Size size) {
        this.rect = rect;
        this.percentRect = percentRect;
        this.width = width;
        this.height = height;
        this.container = container;
        this.size = size;
      }

      public <T extends View> T addView(T v) {
        return addViewAt(v, -1);
      }

      /**
       * Index -1 appends. Each view gets its own fresh params object.
       */
      public <T extends View> T addViewAt(T v, int index) {
        v.setLayoutParams(createLayoutParams());
        container.addView(v, index);
        return v;
      }

      public ViewGroup.LayoutParams createLayoutParams() {
        return new ViewGroup.LayoutParams(width, height);
      }
    }
  }

  /**
   * One per createPageLayout call. markedDone is its only mutable state and is flipped once by
   * markLayoutDone.
   */
  public static class LayoutContext {
    public final PageLayoutParams params;
    public boolean markedDone = false;

    public LayoutContext(PageLayoutParams params) {
      this.params = params;
    }

    public boolean isUseFaces() {
      return params.isUseFaces();
    }

    public Context getContext() {
      return params.getContext();
    }

    public DragState getDragSession() {
      return params.getDragSession();
    }

    public String getBookId() {
      return params.getBookId();
    }

    public String getPageId() {
      return params.getPageId();
    }

    public PageLayoutParams.ItemLayoutParams createItemParams(PageItemRect rect,
                                                              PageItemPercentRect percentRect, int width, int height, PercentFrameLayoutExt container, Size size) {
      return params.createItemParams(rect, percentRect, width, height, container, size);
    }

    public ItemClickListener getItemClickListener() {
      return params.getItemClickListener();
    }

    public FlipBookFormat getFormat() {
      return params.getFormat();
    }

    public boolean isAlignTexts() {
      return params.isAlignTexts();
    }

    public boolean isAutoSizeText() {
      return params.isAutoSizeText();
    }

    public boolean isInCover() {
      return params.isInCover();
    }

    public boolean isEditable() {
      return params.isEditable();
    }

    public boolean isDrawMatrix() {
      return params.isDrawMatrix();
    }

    public boolean isImagesEditable() {
      return params.isImagesEditable();
    }

    public boolean isRegionsSelectable() {
      return params.isRegionsSelectable();
    }

    public boolean isTextsClickable() {
      return params.isTextsClickable();
    }

    public boolean isForceOpacity() {
      return params.isForceOpacity();
    }

    public boolean isImageFancy() {
      return params.isImageFancy();
    }

    public boolean isSpecialFormat() {
      return params.isSpecialFormat();
    }

    /**
     * Forwards the current done flag, so the same load reports false or true depending on whether
     * layout has finished.
     */
    public void notifyChange(boolean isChanged) {
      params.notifyChange(isChanged, markedDone);
    }

    public void markLayoutDone() {
      markedDone = true;
    }
  }

  public interface ItemClickListener {
    void onItemClick(FlipPageItem flipItem);
  }

  public interface ChangeListener {
    void onChanged(boolean isChanged, boolean isDone);
  }

  /**
   * Drag shadow scaled by 10% up or down. scale is written in onProvideShadowMetrics, which the
   * framework calls before onDrawShadow.
   */
  public static class DragShadow extends View.DragShadowBuilder {
    public float scale;
    public int offsetX;
    public int offsetY;

    public DragShadow(View view, int offsetX, int offsetY) {
      super(view);
      this.offsetX = offsetX;
      this.offsetY = offsetY;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      canvas.save();
      canvas.scale(scale, scale);
      getView().draw(canvas);
      canvas.restore();
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
      View view = getView();
      int w = view.getWidth();
      int h = view.getHeight();
      // shrink the shadow when the view takes more than half of its parent, otherwise enlarge it
      int k = h * 2 > ((View)view.getParent()).getHeight() ? -1 : 1;
      scale = 1f + k * 0.1f;
      // The touch point shifts by 5% of the view size in the scale's direction and is clamped to
      // at least 0. The parent must be a View, because its height is read.
      int touchX = offsetX + k * (int)(w * 0.05f);
      int touchY = offsetY + k * (int)(h * 0.05f);
      outShadowSize.set((int)(w * scale), (int)(h * scale));
      outShadowTouchPoint.set(Math.max(touchX, 0), Math.max(touchY, 0));
    }
  }
}
