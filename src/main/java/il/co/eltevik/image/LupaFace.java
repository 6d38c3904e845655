/*
 * Serializable, Gson-mapped record of one detected face. It holds an integer bounding box, twelve
 * optional FaceMark landmarks, three probabilities and two Euler angles. Values come through the
 * constructor and setters and can be rescaled in place by scale. Box getters derive edges, center
 * and size from the stored position and dimensions. equals compares every field, and its
 * Objects.equals calls let two absent landmarks match.
 */
package il.co.eltevik.image;

import java.io.Serializable;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class LupaFace implements Serializable {

    /**
     * Part of the serialized form; changing it makes earlier serialized instances fail to
     * deserialize with an InvalidClassException.
     */
    public static final long serialVersionUID = 3L;

    // bottomMouth, leftCheek, leftEarTip, leftEar, leftEye, leftMouth, noseBase, rightCheek, rightEarTip, rightEar, rightEye, rightMouth
    @SerializedName("BottomMouth")
    private FaceMark mBottomMouth;
    @SerializedName("LeftCheek")
    private FaceMark mLeftCheek;
    @SerializedName("LeftEarTip")
    private FaceMark mLeftEarTip;
    @SerializedName("LeftEar")
    private FaceMark mLeftEar;
    @SerializedName("LeftEye")
    private FaceMark mLeftEye;
    @SerializedName("LeftMouth")
    private FaceMark mLeftMouth;
    @SerializedName("NoseBase")
    private FaceMark mNoseBase;
    @SerializedName("RightCheek")
    private FaceMark mRightCheek;
    @SerializedName("RightEarTip")
    private FaceMark mRightEarTip;
    @SerializedName("RightEar")
    private FaceMark mRightEar;
    @SerializedName("RightEye")
    private FaceMark mRightEye;
    @SerializedName("RightMouth")
    private FaceMark mRightMouth;

    // leftEyeOpenProbability, rightEyeOpenProbability, smilingProbability;
    @SerializedName("LeftEyeOpenProbability")
    private float mLeftEyeOpenProbability;
    @SerializedName("RightEyeOpenProbability")
    private float mRightEyeOpenProbability;
    @SerializedName("SmilingProbability")
    private float mSmilingProbability;

    // eulerY, eulerZ;
    @SerializedName("EulerY")
    private float mEulerY;
    @SerializedName("EulerZ")
    private float mEulerZ;

    /**
     * Left and top of the box, as toString labels them. getRight and getBottom add width and
     * height to these values.
     */
    @SerializedName("PositionX")
    private int mPositionX;
    @SerializedName("PositionY")
    private int mPositionY;
    @SerializedName("Width")
    private int mWidth;
    @SerializedName("Height")
    private int mHeight;

    /**
     * Only the box is set here; landmarks stay null, and probabilities and angles stay 0 until
     * their setters run.
     */
    public LupaFace(int x, int y, int width, int height) {
        mPositionX = x;
        mPositionY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Each int field is multiplied as a float and truncated back by the compound assignment. For
     * example, x = 7 with factor 1.5 gives 10.5, which is stored as 10. Null landmarks are
     * skipped, and the others scale themselves. Probabilities and Euler angles are left unchanged.
     */
    public void scale(float factor) {
        // root
        mPositionX *= factor;
        mPositionY *= factor;
        mWidth *= factor;
        mHeight *= factor;

        // marks
        if (mBottomMouth != null) mBottomMouth.scale(factor);
        if (mLeftCheek != null) mLeftCheek.scale(factor);
        if (mLeftEarTip != null) mLeftEarTip.scale(factor);
        if (mLeftEar != null) mLeftEar.scale(factor);
        if (mLeftEye != null) mLeftEye.scale(factor);
        if (mLeftMouth != null) mLeftMouth.scale(factor);
        if (mNoseBase != null) mNoseBase.scale(factor);
        if (mRightCheek != null) mRightCheek.scale(factor);
        if (mRightEarTip != null) mRightEarTip.scale(factor);
        if (mRightEar != null) mRightEar.scale(factor);
        if (mRightEye != null) mRightEye.scale(factor);
        if (mRightMouth != null) mRightMouth.scale(factor);
    }

    public void setBottomMouth(FaceMark bottomMouth) {
        mBottomMouth = bottomMouth;
    }

    /**
     * The Y and Z angles are stored together; the class holds no other rotation axis.
     */
    public void setEuler(float eulerY, float eulerZ) {
        mEulerY = eulerY;
        mEulerZ = eulerZ;
    }

    public void setLeftCheek(FaceMark leftCheek) {
        mLeftCheek = leftCheek;
    }

    public void setRightCheek(FaceMark rightCheek) {
        mRightCheek = rightCheek;
    }

    public void setLeftEar(FaceMark leftEar) {
        mLeftEar = leftEar;
    }

    public void setLeftEye(FaceMark leftEye) {
        mLeftEye = leftEye;
    }

    public void setLeftMouth(FaceMark leftMouth) {
        mLeftMouth = leftMouth;
    }

    public void setNoseBase(FaceMark noseBase) {
        mNoseBase = noseBase;
    }

    /**
     * Values are stored as given, with no range check.
     */
    public void setProbabilities(float leftEyeOpenProbability, float rightEyeOpenProbability, float smilingProbability) {
        mLeftEyeOpenProbability = leftEyeOpenProbability;
        mRightEyeOpenProbability = rightEyeOpenProbability;
        mSmilingProbability = smilingProbability;
    }

    public void setRightEar(FaceMark rightEar) {
        mRightEar = rightEar;
    }

    public void setRightEye(FaceMark rightEye) {
        mRightEye = rightEye;
    }

    public void setRightMouth(FaceMark rightMouth) {
        mRightMouth = rightMouth;
    }

    @Override
    public String toString() {

        return "Face" +
                ": left = " + getX() +
                ", top = " + getY() +
                ", width = " + getWidth() +
                ", height = " + getHeight();
    }

    public int getX() {
        return mPositionX;
    }

    public int getY() {
        return mPositionY;
    }

    /**
     * Uses integer division, so x = 10 with width 5 gives 12, not 12.5. getCenterY works the same
     * way with y and height.
     */
    public int getCenterX() {
        return mPositionX + mWidth / 2;
    }

    public int getCenterY() {
        return mPositionY + mHeight / 2;
    }

    public int getRight() {
        return mPositionX + mWidth;
    }

    public int getBottom() {
        return mPositionY + mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * The sum is halved in int arithmetic before widening to float, so width 5 and height 4 give
     * 4.0.
     */
    public float getSize() {
        return (mWidth + mHeight) / 2;
    }

    /**
     * Fields are checked in order: box, angles, probabilities, then each landmark. The first
     * difference returns false. Floats use exact !=, so a separate instance holding a NaN value
     * never equals another, even one with identical fields.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof LupaFace)) {
            return false;
        } else {
            LupaFace lupaFace = (LupaFace) o;
            if (this.mPositionX != lupaFace.mPositionX) {
                return false;
            } else if (this.mPositionY != lupaFace.mPositionY) {
                return false;
            } else {
                if (this.mWidth != lupaFace.mWidth) {
                    return false;
                } else if (this.mHeight != lupaFace.mHeight) {
                    return false;
                } else if (this.mEulerY != lupaFace.mEulerY) {
                    return false;
                } else if (this.mEulerZ != lupaFace.mEulerZ) {
                    return false;
                } else if (this.mLeftEyeOpenProbability != lupaFace.mLeftEyeOpenProbability) {
                    return false;
                } else if (this.mRightEyeOpenProbability != lupaFace.mRightEyeOpenProbability) {
                    return false;
                } else if (this.mSmilingProbability != lupaFace.mSmilingProbability) {
                    return false;
                } else if (!Objects.equals(this.mBottomMouth, lupaFace.mBottomMouth)) {
                    return false;
                } else if (!Objects.equals(this.mLeftCheek, lupaFace.mLeftCheek)) {
                    return false;
                } else if (!Objects.equals(this.mLeftEarTip, lupaFace.mLeftEarTip)) {
                    return false;
                } else if (!Objects.equals(this.mLeftEar, lupaFace.mLeftEar)) {
                    return false;
                } else if (!Objects.equals(this.mLeftEye, lupaFace.mLeftEye)) {
                    return false;
                } else if (!Objects.equals(this.mLeftMouth, lupaFace.mLeftMouth)) {
                    return false;
                } else if (!Objects.equals(this.mNoseBase, lupaFace.mNoseBase)) {
                    return false;
                } else if (!Objects.equals(this.mRightCheek, lupaFace.mRightCheek)) {
                    return false;
                } else if (!Objects.equals(this.mRightEarTip, lupaFace.mRightEarTip)) {
                    return false;
                } else if (!Objects.equals(this.mRightEar, lupaFace.mRightEar)) {
                    return false;
                } else if (!Objects.equals(this.mRightEye, lupaFace.mRightEye)) {
                    return false;
                } else if (!Objects.equals(this.mRightMouth, lupaFace.mRightMouth)) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }
}
