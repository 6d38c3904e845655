/*
 * Holds a server-supplied custom error message that Gson fills from JSON: a description, title,
 * image URL, and an approve and a cancel button, each with a title and an action string. Values
 * arrive only through deserialization, since the class has getters but no setters or constructor.
 * equals, hashCode and toString all cover the same seven fields, so two messages with equal text
 * in every field compare and hash alike.
 */
package il.co.eltevik.protocol.common;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.BiFunction;

import com.google.gson.annotations.SerializedName;

public class ProtocolErrorCustomMessage implements Serializable {
  /**
   * Java serialization checks this id when reading a stored instance; changing it makes previously
   * serialized instances unreadable.
   */
  private static final long serialVersionUID = 1L;

  @SerializedName("description")
  private String mText;

  @SerializedName("title")
  private String mTitle;

  @SerializedName("url_image")
  private String mUriImage;

  @SerializedName("button_approve_action")
  private String mAction;

  @SerializedName("button_approve")
  private String mActionTitle;

  @SerializedName("button_cancel_action")
  private String mCancel;

  @SerializedName("button_cancel")
  private String mCancelTitle;

  public String getAction() {
    return mAction;
  }

  public String getActionTitle() {
    return mActionTitle;
  }

  public String getCancelAction() {
    return mCancel;
  }

  public String getCancelTitle() {
    return mCancelTitle;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ProtocolErrorCustomMessage)) {
      return false;
    }
    ProtocolErrorCustomMessage other = (ProtocolErrorCustomMessage) obj;
    // TextUtils.equals treats two nulls as equal, so a field missing from both messages does not
    // make them differ.
    if (!TextUtils.equals(this.mText, other.mText)) {
      return false;
    }
    if (!TextUtils.equals(this.mTitle, other.mTitle)) {
      return false;
    }
    if (!TextUtils.equals(this.mUriImage, other.mUriImage)) {
      return false;
    }
    if (!TextUtils.equals(this.mAction, other.mAction)) {
      return false;
    }
    if (!TextUtils.equals(this.mActionTitle, other.mActionTitle)) {
      return false;
    }
    if (!TextUtils.equals(this.mCancel, other.mCancel)) {
      return false;
    }
    if (!TextUtils.equals(this.mCancelTitle, other.mCancelTitle)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares; Objects.hash accepts nulls, which keeps it
    // consistent with the null-tolerant equals.
    return Objects.hash(mText, mTitle, mUriImage, mAction, mActionTitle, mCancel, mCancelTitle);
  }

  public String getText() {
    return mText;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getUriImage() {
    return mUriImage;
  }

  @Override
  public @NonNull
  String toString() {
    // Fields that are null are left out of the output.
    BiFunction<String, String, String> functionToString = (name, value) ->
    {
      if (value != null) {
        return " " + name + ": " + TextUtil.quote(value);
      }
      return "";
    };

    // For example, with only mText set to "Hi" the result is "{", then " mText: " plus
    // TextUtil.quote("Hi"), then " }"; with every field null it is "{ }".
    StringBuilder result = new StringBuilder();

    result.append("{");
    result.append(functionToString.apply("mText", mText));
    result.append(functionToString.apply("mTitle", mTitle));
    result.append(functionToString.apply("mUriImage", mUriImage));
    result.append(functionToString.apply("mAction", mAction));
    result.append(functionToString.apply("mActionTitle", mActionTitle));
    result.append(functionToString.apply("mCancel", mCancel));
    result.append(functionToString.apply("mCancelTitle", mCancelTitle));
    result.append(" }");

    return result.toString();
  }
}
