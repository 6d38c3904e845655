/*
 * Holds one image's crop settings as a value that both Java serialization and Gson can store, and
 * turns them into a cropped bitmap. The selection keeps the required aspect ratio, so only its
 * width is stored and its height is derived. The geometry helpers (total and normalized rotation,
 * skew offsets, crop offsets) all read the same fields, which keeps centerOnFaces,
 * computeMaxSelectedWidth and decodeCroppedScaled consistent with each other. decodeCroppedScaled
 * maps the view-space selection and pan back onto the unrotated source, decodes just that region,
 * then flips, rotates, filters and flattens it. loadBitmapAsync wraps that decode in an RxJava
 * Observable.
 */
package il.co.eltevik.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import app.image.FaceDetectionUtility;
import app.image.ImageUtility;
import app.image.Size2;

import il.co.eltevik.lupagroupa.Loggy;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;


import com.google.gson.annotations.SerializedName;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;


/**
 * Image crop data, responsible for cropping, scaling, flipping and rotating image bytes.
 */
public class CropImageData implements Serializable
{
    public static final long serialVersionUID = 12L;

    /**
     * Source image dimensions as stored in the bytes, before any rotation; decodeCroppedScaled
     * builds its crop rectangle in this space and clamps it to these bounds.
     */
    @SerializedName("OriginalWidth")
    private int     mOriginalWidth;

    @SerializedName("OriginalHeight")
    private int     mOriginalHeight;

    /**
     * Rotation in degrees that the source already carries; it is added to mRotation to give the
     * total, and face detection uses only this part.
     */
    @SerializedName("OriginalRotation")
    private float   mOriginalRotation;

    /**
     * Output size: the selection keeps its width-to-height ratio, and decodeCroppedScaled chooses
     * its sample size against it.
     */
    @SerializedName("RequiredWidth")
    private int     mRequiredWidth;

    @SerializedName("RequiredHeight")
    private int     mRequiredHeight;

    // Total rotation value is (mOriginalRotation + mRotation)
    @SerializedName("Rotation")
    private float   mRotation;

    /**
     * Pan of the selection away from the centered position, in source pixels on the view axes;
     * centerOnFaces clamps it to plus or minus getCropOffsetX/Y, and decodeCroppedScaled flips its
     * signs per rotation.
     */
    @SerializedName("DeltaX")
    private int     mDeltaX;

    @SerializedName("DeltaY")
    private int     mDeltaY;

    /**
     * Selection width in source pixels along the view's horizontal axis; the height always comes
     * from the required ratio.
     */
    @SerializedName("SelectedWidth")
    private int     mSelectedWidth;

    @SerializedName("Border")
    private int     mBorderType;

    /**
     * Only the value 1 has an effect in decodeCroppedScaled, where it converts the result to
     * grayscale.
     */
    @SerializedName("Filter")
    private int     mFilter;

    @SerializedName("FlipVert")
    private boolean mFlipVertical;

    @SerializedName("FlipHoriz")
    private boolean mFlipHorizontal;

    /**
     * May be null; the copy constructor copies it into a new list that shares the same face
     * objects.
     */
    @SerializedName("Faces")
    private ArrayList<LupaFace>   mFaces;

    /**
     * Set by centerOnFaces even when no faces were found, so hasFaces can report that detection
     * ran.
     */
    @SerializedName("FaceDetected")
    private boolean mFacesDetected;

    @SerializedName("FrameColorId")
    private String  mFrameColorId;

    @SerializedName("id")
    private String  mId;

    /**
     * The fields must be filled before computeMaxSelectedWidth, which reads the sizes and the
     * rotation; mRotation is still 0 here, so the first selection fits the source orientation
     * alone.
     */
    public CropImageData(Size2 originalSize, float orientation, Size2 requiredSize)
    {
        this.mOriginalWidth = originalSize.getWidth();
        this.mOriginalHeight = originalSize.getHeight();
        this.mOriginalRotation = orientation;

        this.mRequiredWidth = requiredSize.getWidth();
        this.mRequiredHeight = requiredSize.getHeight();

        setSelectedWidth(computeMaxSelectedWidth());
    }

    /**
     * Copies every field; the face list becomes a new list holding the same LupaFace objects, and
     * a null list stays null.
     */
    public CropImageData(CropImageData data)
    {
        this.mOriginalWidth = data.mOriginalWidth;
        this.mOriginalHeight = data.mOriginalHeight;
        this.mOriginalRotation = data.mOriginalRotation;

        this.mRequiredWidth = data.mRequiredWidth;
        this.mRequiredHeight = data.mRequiredHeight;

        this.mRotation = data.mRotation;
        this.mDeltaX = data.mDeltaX;
        this.mDeltaY = data.mDeltaY;
        this.mSelectedWidth = data.mSelectedWidth;
        this.mBorderType = data.mBorderType;
        this.mFilter = data.mFilter;
        this.mFlipVertical = data.mFlipVertical;
        this.mFlipHorizontal = data.mFlipHorizontal;
        
        if(data.mFaces != null)
            this.mFaces = new ArrayList<>(data.mFaces);

        this.mFacesDetected = data.mFacesDetected;
        this.mFrameColorId = data.mFrameColorId;

        this.mId = data.mId;
    }

    /**
     * Float division, so a zero required height yields infinity or NaN rather than an exception.
     */
    public float getRequiredAspectRatio()
    {
        return this.mRequiredWidth / (float) this.mRequiredHeight;
    }

    /**
     * Each subscription decodes again on the given scheduler, emits one bitmap and completes;
     * Observable.create delivers an exception thrown by the decode to the subscriber as onError.
     */
    public static Observable<Bitmap> loadBitmapAsync(final byte[] imageBytes, final CropImageData data, final Size2 size, final float scale, final Scheduler scheduler)
    {
        return Observable.create(new ObservableOnSubscribe<Bitmap>()
        {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Bitmap> emitter) throws Exception
            {
                // When the emitter is already disposed, completes without decoding.
                if(emitter.isDisposed())
                {
                    emitter.onComplete();
                    return;
                }

                emitter.onNext(data.decodeCroppedScaled(imageBytes, size, scale));
                emitter.onComplete();
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Decodes the selection at scale 1 on the computation scheduler.
     */
    public static Observable<Bitmap> loadBitmap(final byte[] imageBytes, final CropImageData data, final Size2 size)
    {
        return loadBitmapAsync(imageBytes, data, size, 1.0f, Schedulers.computation());
    }

    public static Observable<Bitmap> loadBitmapScaled(final byte[] imageBytes, final CropImageData data, final Size2 size, final float scale)
    {
        return loadBitmapAsync(imageBytes, data, size, scale, Schedulers.computation());
    }

    /**
     * Passes only mOriginalRotation, not the user rotation mRotation.
     */
    public static Observable<ArrayList<LupaFace>> detectFaces(final byte[] imageBytes, final CropImageData data, boolean detectAllIfNoLargest)
    {
        return FaceDetectionUtility.detectFacesFromJpeg(imageBytes, data.getOriginalWidth(), data.getOriginalHeight(), data.getOriginalRotation(), detectAllIfNoLargest);
    }

    public Size2 getRequiredSize()
    {
        return new Size2(this.mRequiredWidth, this.mRequiredHeight);
    }

    /**
     * Adds user and source rotation and wraps the sum into [0, 360); the extra +360 handles
     * negative sums, e.g. -30 % 360 = -30, then +360 gives 330.
     */
    public float getTotalRotation()
    {
        return (((this.getRotation() + this.getOriginalRotation()) % 360f) + 360f) % 360f;
    }

    /**
     * The cast applies before % 90, so the integer remainder is used: up to 5 is subtracted, above
     * 5 rounds up to the next right angle. E.g. 93.2 gives 90; 87.5 has remainder 87, so 87.5 + 3
     * = 90.5, truncated to 90; 355 becomes 360, then 0.
     */
    public int getNormalizedRotation()
    {
        float rotation = this.getTotalRotation();
        int delta = (int) rotation % 90;

        return (int)(rotation - (delta > 5.0f ? delta - 90 : delta)) % 360;
    }

    /**
     * The result is truncated; e.g. width 1600 with required 1000x500 (ratio 2) gives 800.
     */
    public int getSelectedHeight()
    {
        float aspectRatio = mRequiredWidth / (float) mRequiredHeight;

        return (int) (mSelectedWidth / aspectRatio);
    }

    public int getSelectedWidth()
    {
        return mSelectedWidth;
    }

    /**
     * True once detection has run, even if it found nothing, or whenever a face list exists, even
     * an empty one.
     */
    public boolean hasFaces()
    {
        return mFacesDetected || mFaces != null;
    }

    /**
     * False means a quarter turn (90 or 270 after snapping), where the view's width and height are
     * the source's height and width.
     */
    public boolean isRotationAligned()
    {
        float rotation = this.getNormalizedRotation();

        return (rotation == 0.0f || rotation == 180.0f);
    }

    public void setBorderType(int borderType)
    {
        this.mBorderType = borderType;
    }

    public void setDelta(Point delta)
    {
        this.mDeltaX = delta.x;
        this.mDeltaY = delta.y;
    }

    public void setFlipHorizontal(boolean flipHorizontal)
    {
        this.mFlipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(boolean flipVertical)
    {
        this.mFlipVertical = flipVertical;
    }

    public void setFacesDetected(boolean facesDetected)
    {
        this.mFacesDetected = facesDetected;
    }

    public void setFrameColorId(String frameColorId)
    {
        this.mFrameColorId = frameColorId;
    }

    public void setId(String id)
    {
        this.mId = id;
    }

    /**
     * Stored in [0, 360); e.g. -90 becomes 270 and 450 becomes 90.
     */
    public void setRotation(float rotation)
    {
        this.mRotation = (((rotation % 360f) + 360f) % 360f);
    }

    public void setSelectedWidth(int selectedWidth)
    {
        this.mSelectedWidth = selectedWidth;
    }

    public void setFilter(int filter)
    {
        this.mFilter = filter;
    }

    /**
     * Pans the selection so faces sit on rule-of-thirds lines and marks detection as done. It
     * works in the view space of a centered selection, with the image area widened by the skew
     * offsets, and clamps the chosen delta to the allowed pan range before storing it.
     */
    public void centerOnFaces(ArrayList<LupaFace> faces)
    {
        // With nothing to aim at, only the detected flag changes and the current delta is kept.
        if(faces == null || faces.isEmpty())
        {
            mFacesDetected = true;
            return;
        }

        float w = this.getSelectedWidth();
        float h = this.getSelectedHeight();
        float thirdWidth = w / 3.0f;
        float twoThirdsWidth = 2 * thirdWidth;

        // Dimensions of the rotated image area, including the skew offsets; width and height
        // are swapped when the rotation is not aligned to 0 or 180 degrees
        float vSdkW = isRotationAligned() ? getOriginalWidth() + getSkewHeightOffset() : getOriginalHeight() + getSkewHeightOffset();
        float vSdkH = isRotationAligned() ? getOriginalHeight() + getSkewWidthOffset() : getOriginalWidth() + getSkewWidthOffset();

        float verticalThirdDelta = h / 3.0f;

        float centerX = vSdkW / 2.0f;
        float centerY = vSdkH / 2.0f;

        // Thirds of a selection centered in the area: its left edge is (vSdkW - w) / 2, plus one
        // or two thirds of w; e.g. vSdkW 3000 and w 1200 put the lines at 1300 and 1700. topLineY
        // is the upper horizontal third.
        float leftLineX = ((vSdkW - w) / 2.0f) + thirdWidth;
        float topLineY = ((vSdkH - h) / 2.0f) + verticalThirdDelta;

        float rightLineX = ((vSdkW - w) / 2.0f) + twoThirdsWidth;

        LupaFace largestFace = faces.get(0);
        final float threshold = 0.2f;
        ArrayList<LupaFace> significantFaces = new ArrayList<>(faces.size());

        // The strict comparison keeps the first face among several of equal largest size.
        for (LupaFace f : faces)
        {
            if (f.getSize() > largestFace.getSize())
            {
                Loggy.verbose("ImageData", "Largest face: " + f);
                largestFace = f;
            }
        }

        // A face counts as significant when it is larger than 80% of the largest; e.g. a largest
        // size of 100 admits sizes above 80.
        float deltaOfLargest = largestFace.getSize() * threshold;
        for (LupaFace f : faces)
        {
            if (f.getSize() > largestFace.getSize() - deltaOfLargest)
            {
                // Any face equal to the largest is left out, not only the same object; the largest
                // is then added once afterwards.
                if (!f.equals(largestFace))
                {
                    significantFaces.add(f);
                    Loggy.verbose("ImageData", "Found significant face: " + f);
                }
            }
        }

        // The pan limits are half the spare room around the selection, and the final delta is
        // clamped to plus or minus these.
        float newDeltaX = 0.0f, newDeltaY = 0.0f;
        float xLimit = this.getCropOffsetX();
        float yLimit = this.getCropOffsetY();

        // we have several significant faces
        if (!significantFaces.isEmpty())
        {
            significantFaces.add(largestFace);
            // Bounding box of all significant faces, grown outward from the largest face's edges.
            int left = largestFace.getX(), top = largestFace.getY(), right = largestFace.getRight(), bottom = largestFace.getBottom();

            for (LupaFace f : significantFaces)
            {
                int fLeft = f.getX(), fTop = f.getY(), fRight = f.getRight(), fBottom = f.getBottom();
                if (fLeft < left)
                    left = fLeft;
                if (fTop < top)
                    top = fTop;
                if (right < fRight)
                    right = fRight;
                if (bottom < fBottom)
                    bottom = fBottom;
            }

            // Moves the box center to the horizontal center and onto the upper third line; the
            // delta is how far the content must shift.
            newDeltaX = centerX - ((right + left) / 2.0f);
            newDeltaY = topLineY - ((bottom + top) / 2.0f);

            Loggy.verbose("ImageData", "Several significant faces");
        }
        else
        {
            Loggy.verbose("ImageData", "One largest face");

            float centerOfFaceX = largestFace.getCenterX();
            float centerOfFaceY = largestFace.getCenterY();

            // A face wider than half the selection is centered on both axes instead of placed on a
            // third.
            if (largestFace.getWidth() > 0.5f * w)
            {
                newDeltaX = centerX - centerOfFaceX;
                newDeltaY = centerY - centerOfFaceY;
                Loggy.verbose("ImageData", "Largest face on image is too big, so move it to center");
            }
            else
            {
                // A face left of center goes to the left third line, otherwise to the right one;
                // vertically it always goes to the upper third line.
                if (centerOfFaceX < centerX)
                {
                    Loggy.verbose("ImageData", "Horizontal, move to first third");
                    newDeltaX = leftLineX - centerOfFaceX;
                }
                else
                {
                    Loggy.verbose("ImageData", "Horizontal, move to second third");
                    newDeltaX = rightLineX - centerOfFaceX;
                }

                newDeltaY = topLineY - centerOfFaceY;
                Loggy.verbose("ImageData", "Vertical, move to first vertical third");
            }
        }

        Loggy.verbose("ImageData", "newDeltaX = " + newDeltaX + ", newDeltaY = " + newDeltaY);

        // Clamps to [-limit, limit]: with a limit of 100, 150 gives 100, -150 gives -100 and 40
        // stays 40. Because the tests are negated, a NaN delta passes through and the int cast
        // turns it into 0.
        if (!(newDeltaX > xLimit))
        {
            xLimit = -xLimit;
            if (!(newDeltaX < xLimit))
            {
                xLimit = newDeltaX;
            }
        }

        if (!(newDeltaY > yLimit))
        {
            yLimit = -yLimit;
            if (!(newDeltaY < yLimit))
            {
                yLimit = newDeltaY;
            }
        }

        Loggy.verbose("ImageData", "Adjusted values: newDeltaX = " + xLimit + ", newDeltaY = " + yLimit);

        // Float results are truncated toward zero when stored.
        this.setDelta(new Point((int) xLimit, (int) yLimit));
        mFacesDetected = true;
    }

    /**
     * Finds the largest selection width at the required ratio that fits the view area once the
     * skew corners are removed. It reads the current rotation, so its result changes after
     * setRotation.
     */
    public int computeMaxSelectedWidth()
    {
        float aspectRatio = mRequiredWidth / (float) mRequiredHeight;
        int candidateOriginalWidth;

        // Takes the full view width if the view is no wider than the required ratio, otherwise the
        // width the view height allows; e.g. 2000x1000 at ratio 1 gives 1000 * 1 = 1000.
        if (this.isRotationAligned())
        {
            // 1675 / 1080 < (1280 / 720)
            candidateOriginalWidth = (getOriginalWidth() / (float) getOriginalHeight()) <= aspectRatio ? getOriginalWidth() :
                    (int) (getOriginalHeight() * aspectRatio);
        }
        else
        {
            // On a quarter turn the source height serves as the view width.
            candidateOriginalWidth = (getOriginalHeight() / (float) getOriginalWidth()) <= aspectRatio ? getOriginalHeight() :
                    (int) (getOriginalWidth() * aspectRatio);
        }

        int freeSpace;
        int freeHeight;

        if (this.isRotationAligned())
        {
            // Cuts the skew offset off the width, then checks that the matching height plus the
            // other skew offset still fits; e.g. 2000x1000, ratio 1, no skew: 1000 - (0 + 1000) =
            // 0, which fits, so 1000 is returned.
            int candidateAfterCornerCut = candidateOriginalWidth - getSkewHeightOffset();
            int candidateVerticalDelta = getOriginalHeight() - (getSkewWidthOffset() + (int) (candidateAfterCornerCut / aspectRatio));

            if (candidateVerticalDelta >= 0)
                return candidateAfterCornerCut;

            freeHeight = candidateVerticalDelta;
            freeSpace = candidateAfterCornerCut;
        }
        else
        {
            int candidateAfterCornerCut = candidateOriginalWidth - getSkewWidthOffset();
            int candidateVerticalDelta = getOriginalWidth() - (getSkewHeightOffset() + (int) (candidateAfterCornerCut / aspectRatio));

            if (candidateVerticalDelta >= 0)
                return candidateAfterCornerCut;

            freeHeight = candidateVerticalDelta;
            freeSpace = candidateAfterCornerCut;
        }

        // When the height overflows, freeHeight is negative, so the width shrinks by that overflow
        // converted through the ratio; e.g. -40 at ratio 2 removes 80.
        return (int) (freeSpace + freeHeight * aspectRatio);
    }

    /**
     * Builds the copy through the copy constructor rather than Object.clone, so the face list is
     * new but its faces are shared.
     */
    @Override
    public CropImageData clone()
    {
        return new CropImageData(this);
    }

    public Bitmap decodeCropped(byte[] image, Size2 size) throws Exception
    {
        return decodeCroppedScaled(image, size, 1.0f);
    }

    /**
     * A non-null size overrides the stored required size, and editScale scales the selection about
     * its center. The selection and pan are placed in view space, transposed onto the source for
     * quarter turns, mirrored for flips and clamped; only that region is decoded at a power-of-two
     * sample size, and it is then flipped, rotated, optionally grayscaled and flattened onto
     * white.
     */
    public Bitmap decodeCroppedScaled(byte[] image, Size2 size, float editScale) throws Exception
    {
        int requiredWidth = size != null ? size.getWidth() : mRequiredWidth;
        int requiredHeight = size != null ? size.getHeight() : mRequiredHeight;
        float totalRotation = this.getTotalRotation();
        boolean rotationAlignedAxes = this.isRotationAligned();

        Point delta = this.getDelta();

        int imageWidth = getOriginalWidth();
        int imageHeight = getOriginalHeight();
        int selectedWidth = getSelectedWidth();
        float selectedHalfWidth = (selectedWidth * editScale) / 2.0f;
        // The selection height uses the ratio of the requested output size, which may differ from
        // the stored ratio.
        float selectedHalfHeight = ((selectedWidth * editScale) * requiredHeight / (float) (requiredWidth)) / 2.0f;

        // View half sizes, with the source axes swapped for quarter turns.
        float originHalfWidth = rotationAlignedAxes ? imageWidth / 2.0f : imageHeight / 2.0f;
        float originHalfHeight = rotationAlignedAxes ? imageHeight / 2.0f : imageWidth / 2.0f;

        // These signs turn the view pan into source axes. Only exact totals of 90, 180 and 270
        // change them; any other total, including one a few degrees off, uses +1 for both.
        float deltaMultX = 1.0f, deltaMultY = -1.0f;

        if (totalRotation == 180.0f)
        {
            deltaMultX = -1.0f;
        }
        else if (totalRotation == 90.0f)
        {
            deltaMultX = -1.0f;
            deltaMultY = 1.0f;
        }
        else if (totalRotation != 270.0f)
        {
            deltaMultY = 1.0f;
        }

        // Top-left of the selection: centered, then shifted against the pan. E.g. source
        // 2000x1000, rotation 0, selection 1000 at ratio 1, delta (100, 50): cropX = 1000 - 500 -
        // 100 = 400 and cropY = 500 - 500 - 50 = -50, giving the rect (400, -50, 1400, 950).
        float cropX = originHalfWidth - selectedHalfWidth - (deltaMultX * delta.x);
        float cropY = originHalfHeight - selectedHalfHeight - (deltaMultY * delta.y);

        Rect cropRect;

        // For quarter turns the view x and y are swapped, so the rectangle lies on the source's
        // own axes.
        if (rotationAlignedAxes)
            cropRect = new Rect((int) (cropX), (int) (cropY), (int) (cropX + (selectedWidth * editScale)),
                    (int) (cropY + ((selectedWidth * editScale) * requiredHeight / requiredWidth)));
        else
            cropRect = new Rect((int) (cropY), (int) (cropX), (int) (cropY + ((selectedWidth * editScale) * requiredHeight / requiredWidth)),
                    (int) (cropX + (selectedWidth * editScale)));

        // Mirrors the rectangle across the source before decoding, because the decoded region is
        // flipped afterwards; together the two steps show the mirrored content of the selected
        // area.
        if (mFlipHorizontal)
        {
            int tempLeft = cropRect.left;
            cropRect.left = imageWidth - cropRect.right;
            cropRect.right = imageWidth - tempLeft;
        }

        if (mFlipVertical)
        {
            int tempTop = cropRect.top;
            cropRect.top = imageHeight - cropRect.bottom;
            cropRect.bottom = imageHeight - tempTop;
        }

        // Clamping can shrink the region, so near an edge the output is smaller than the
        // selection; the example above becomes (400, 0, 1400, 950).
        cropRect.left = Math.max(cropRect.left, 0);
        cropRect.top = Math.max(cropRect.top, 0);
        cropRect.right = Math.min(cropRect.right, imageWidth);
        cropRect.bottom = Math.min(cropRect.bottom, imageHeight);

        int sampleSize = 1;
    
        // Doubles the sample size while both scaled sides exceed the request, then steps back
        // once. E.g. a 4000 square selection and a 1000x1000 request: 1, 2, then at 4 the width
        // equals 1000 and the loop stops; halving leaves 2, so the region decodes at 2000.
        while((selectedWidth * editScale / sampleSize > requiredWidth) && ((selectedWidth * editScale) * requiredHeight / (sampleSize * requiredWidth) > requiredHeight))
            sampleSize *= 2;

        if(sampleSize > 1)
            sampleSize /= 2;

        Bitmap resultBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        try
        {
            // Decodes only the crop rectangle; recycle in the finally block frees the decoder even
            // when decodeRegion throws.
            BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(image, 0, image.length, false);
            try
            {
                resultBitmap = regionDecoder.decodeRegion(cropRect, options);
            }
            finally
            {
                regionDecoder.recycle();
            }
        }
        catch(IOException ex)
        {
            // newInstance throws IOException for a format it cannot handle; it is only logged, so
            // the full decode below can still try.
            Loggy.debug("ImageData", ex.getMessage());
        }

        if(resultBitmap == null) // fallback for bmp, gif and webp
        {
            Loggy.debug("ImageData", "fallback for bmp, gif and webp");
            // Decodes the whole image with the same sample size and cuts out the rectangle scaled
            // down by it; e.g. left 400 at sample size 2 becomes 200.
            Bitmap bmp = BitmapFactory.decodeByteArray(image, 0 , image.length, options);

            if(bmp != null)
                resultBitmap = Bitmap.createBitmap(bmp, cropRect.left / sampleSize, cropRect.top / sampleSize, (cropRect.right - cropRect.left) / sampleSize, (cropRect.bottom - cropRect.top) / sampleSize);
        }

        // Reached when neither path produced a bitmap.
        if(resultBitmap == null)
            throw new Exception("error decode bitmap null");

        ImageUtility imageUtility = new ImageUtility();

        if (mFlipHorizontal || mFlipVertical)
            resultBitmap = imageUtility.flip(resultBitmap, mFlipHorizontal, mFlipVertical);

        // Rotates by the full total, fractional skew included, not by the snapped value.
        if (totalRotation != 0.0f)
        {
            resultBitmap = new ImageUtility().rotate(resultBitmap, totalRotation);
        }

        if (mFilter == 1)
        {
            resultBitmap = new ImageUtility().toGrayscale(resultBitmap);
        }

        // Transparent pixels are composited onto white before the bitmap is returned.
        return ImageUtility.flattenAlpha(resultBitmap, Color.WHITE);
    }

    /**
     * Every field except mId is compared, so crops that differ only in id are equal; face lists
     * are compared element by element through their equals.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if(!(obj instanceof CropImageData))
            return false;

        CropImageData data = (CropImageData) obj;

        if(this.mOriginalWidth != data.mOriginalWidth)
            return false;
        if(this.mOriginalHeight != data.mOriginalHeight)
            return false;
        if(this.mOriginalRotation != data.mOriginalRotation)
            return false;

        if(this.mRequiredWidth != data.mRequiredWidth)
            return false;
        if(this.mRequiredHeight != data.mRequiredHeight)
            return false;

        if(this.mRotation != data.mRotation)
            return false;
        if(this.mDeltaX != data.mDeltaX)
            return false;
        if(this.mDeltaY != data.mDeltaY)
            return false;
        if(this.mSelectedWidth != data.mSelectedWidth)
            return false;
        if(this.mFilter != data.mFilter)
            return false;
        if(this.mBorderType != data.mBorderType)
            return false;
        if(this.mFlipVertical != data.mFlipVertical)
            return false;
        if(this.mFlipHorizontal != data.mFlipHorizontal)
            return false;

        if(!Objects.equals(this.mFrameColorId, data.mFrameColorId))
            return false;

        if(!Objects.deepEquals(this.mFaces, data.mFaces))
            return false;

        if(this.mFacesDetected != data.mFacesDetected)
            return false;

        return true;
    }

    // Small tilt of the total rotation relative to the nearest right angle
    public float getSkewAngle()
    {
        // Remainder past the last right angle; above 5 it is measured from the next right angle
        // instead. E.g. 93 gives 3, 88 gives -2 and 45 gives -45, so results lie in (-85, 5].
        float rotation = this.getTotalRotation();
        float delta = rotation % 90;

        return delta > 5.0f ? delta - 90.0f : delta;
    }

    // "Skewed" meaning that we have a small (at most 5 degrees) rotation.
    public int getSkewWidthOffset()
    {
        float angle = this.getSkewAngle();

        // Only tilts of at most 5 degrees count; others give 0. The result is the width times the
        // sine of the tilt, truncated: 4000 at 3 degrees gives about 4000 * 0.0523 = 209.
        return ((angle >= -5.0f) && (angle <= 5.0f)) ? (int) (getOriginalWidth() * Math.sin((Math.abs(angle) * Math.PI) / 180.0f)) : 0;
    }

    public int getSkewHeightOffset()
    {
        float angle = this.getSkewAngle();

        // Same tilt test and formula as the width offset, applied to the source height.
        return ((angle >= -5.0f) && (angle <= 5.0f)) ? (int) (getOriginalHeight() * Math.sin((Math.abs(angle) * Math.PI) / 180.0f)) : 0;
    }

    public int getBorderType()
    {
        return mBorderType;
    }

    public Point getDelta()
    {
        return new Point(mDeltaX, mDeltaY);
    }

    public int getFilter()
    {
        return mFilter;
    }

    public boolean isFlipHorizontal()
    {
        return mFlipHorizontal;
    }

    public boolean isFlipVertical()
    {
        return mFlipVertical;
    }

    public String getFrameColorId()
    {
        return mFrameColorId;
    }

    public String getId()
    {
        return mId;
    }

    public float getRotation()
    {
        return mRotation;
    }

    public float getCropOffsetX()
    {
        // Largest horizontal pan: half the spare view width around the selection, minus half the
        // skew offset; e.g. a view of 2000 and a selection of 1000 with no skew give 500. The skew
        // offset pairs with the axes the same way as in centerOnFaces.
        float areaOffset = this.isRotationAligned() ?
                (getOriginalWidth() - getSelectedWidth()) / 2.0f : (getOriginalHeight() - getSelectedWidth()) / 2.0f;
        int skewOffset = this.isRotationAligned() ?
                getSkewHeightOffset() : getSkewWidthOffset();

        return areaOffset - skewOffset / 2.0f;
    }

    public float getCropOffsetY()
    {
        // Vertical counterpart; it uses the untruncated height width / ratio, so it can differ
        // slightly from getSelectedHeight.
        float ratio = this.getRequiredAspectRatio();
        float shorterSelectionSize = getSelectedWidth() / ratio;
        float areaOffset = this.isRotationAligned() ?
                (getOriginalHeight() - shorterSelectionSize) / 2.0f : (getOriginalWidth() - shorterSelectionSize) / 2.0f;
        int skewOffset = this.isRotationAligned() ?
                getSkewWidthOffset() : getSkewHeightOffset();

        return areaOffset - skewOffset / 2.0f;
    }

    public int getOriginalHeight()
    {
        return mOriginalHeight;
    }

    public float getOriginalRotation()
    {
        return mOriginalRotation;
    }

    public int getOriginalWidth()
    {
        return mOriginalWidth;
    }
}
