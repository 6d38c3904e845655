/*
 * Serializable record of one detected face: an integer bounding box, head rotation angles,
 * eye-open and smiling probabilities, and up to twelve optional landmark points, with Gson keys
 * naming each field in JSON. The constructor sets only the box; the rest arrive through the
 * setters and stay zero or null until then. scale() resizes the box and every landmark present in
 * place, and the getters derive edges, centre and average size from the box.
 */
package il.co.eltevik.image;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Face implements Serializable {

  /**
   * Streams written with a different value fail to deserialize into this class.
   */
  public static final long serialVersionUID = 2L;

  @SerializedName("PositionX")
  private int mPositionX;
  @SerializedName("PositionY")
  private int mPositionY;
  @SerializedName("Width")
  private int mWidth;
  @SerializedName("Height")
  private int mHeight;
  @SerializedName("EulerY")
  private float mEulerY;
  @SerializedName("EulerZ")
  private float mEulerZ;
  @SerializedName("LeftEyeOpenProbability")
  private float mLeftEyeOpenProbability;
  @SerializedName("RightEyeOpenProbability")
  private float mRightEyeOpenProbability;
  @SerializedName("SmilingProbability")
  private float mSmilingProbability;

  @SerializedName("BottomMouth")
  private FaceMark mBottomMouth;
  @SerializedName("LeftCheek")
  private FaceMark mLeftCheek;
  @SerializedName("LeftEar")
  private FaceMark mLeftEar;
  @SerializedName("LeftEarTip")
  private FaceMark mLeftEarTip;
  @SerializedName("LeftEye")
  private FaceMark mLeftEye;
  @SerializedName("LeftMouth")
  private FaceMark mLeftMouth;
  @SerializedName("NoseBase")
  private FaceMark mNoseBase;
  @SerializedName("RightCheek")
  private FaceMark mRightCheek;
  @SerializedName("RightEar")
  private FaceMark mRightEar;
  @SerializedName("RightEarTip")
  private FaceMark mRightEarTip;
  @SerializedName("RightEye")
  private FaceMark mRightEye;
  @SerializedName("RightMouth")
  private FaceMark mRightMouth;

  public Face(int x, int y, int width, int height) {
    mPositionX = x;
    mPositionY = y;
    mWidth = width;
    mHeight = height;
  }

  public void scale(float scale) {
    // Compound assignment multiplies as float then casts back to int, truncating toward zero:
    // width 101 scaled by 0.5 gives 50.5, stored as 50.
    mPositionX *= scale;
    mPositionY *= scale;
    mWidth *= scale;
    mHeight *= scale;

    // Landmarks are optional, so only those set are scaled, each by FaceMark's own scale.
    if (mBottomMouth != null) mBottomMouth.scale(scale);
    if (mLeftCheek != null) mLeftCheek.scale(scale);
    if (mLeftEar != null) mLeftEar.scale(scale);
    if (mLeftEarTip != null) mLeftEarTip.scale(scale);
    if (mLeftEye != null) mLeftEye.scale(scale);
    if (mLeftMouth != null) mLeftMouth.scale(scale);
    if (mNoseBase != null) mNoseBase.scale(scale);
    if (mRightCheek != null) mRightCheek.scale(scale);
    if (mRightEar != null) mRightEar.scale(scale);
    if (mRightEarTip != null) mRightEarTip.scale(scale);
    if (mRightEye != null) mRightEye.scale(scale);
    if (mRightMouth != null) mRightMouth.scale(scale);
  }

  public int getPositionX() {
    return mPositionX;
  }

  public int getPositionY() {
    return mPositionY;
  }

  /**
   * Right and bottom edges are position plus size, e.g. x 10 with width 5 gives 15.
   */
  public int getRight() {
    return mPositionX + mWidth;
  }

  public int getBottom() {
    return mPositionY + mHeight;
  }

  public int getCenterX() {
    // Integer halving drops the remainder: x 10 with width 5 gives 10 + 2 = 12.
    return (mPositionX + mWidth / 2);
  }

  public int getCenterY() {
    return (mPositionY + mHeight / 2);
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  public float getAverageSize(){
    // The sum is halved in int arithmetic before widening to float, so width 3 and height 4 give
    // 3.0, not 3.5.
    return ((mWidth + mHeight) / 2);
  }

  public void setEulerYZ(float y, float z) {
    mEulerY = y;
    mEulerZ = z;
  }

  public void setProbabilities(float leftOpen, float rightOpen, float smiling) {
    mLeftEyeOpenProbability = leftOpen;
    mRightEyeOpenProbability = rightOpen;
    mSmilingProbability = smiling;
  }

  public void setBottomMouth(FaceMark mark) {
    mBottomMouth = mark;
  }

  public void setLeftCheek(FaceMark mark) {
    mLeftCheek = mark;
  }

  public void setLeftEarTip(FaceMark mark) {
    mLeftEarTip = mark;
  }

  public void setLeftEar(FaceMark mark) {
    mLeftEar = mark;
  }

  public void setLeftEye(FaceMark mark) {
    mLeftEye = mark;
  }

  public void setLeftMouth(FaceMark mark) {
    mLeftMouth = mark;
  }

  public void setNoseBase(FaceMark mark) {
    mNoseBase = mark;
  }

  public void setRightCheek(FaceMark mark) {
    mRightCheek = mark;
  }

  public void setRightEarTip(FaceMark mark) {
    mRightEarTip = mark;
  }

  public void setRightEar(FaceMark mark) {
    mRightEar = mark;
  }

  public void setRightEye(FaceMark mark) {
    mRightEye = mark;
  }

  public void setRightMouth(FaceMark mark) {
    mRightMouth = mark;
  }


  @Override
  public String toString() {
    // Reports only the bounding box; angles, probabilities and landmarks are left out.
    return "Face: left = " + getPositionX() + ", top = " + getPositionY() + ", width = " + getWidth() + ", height = " + getHeight();
  }
}
