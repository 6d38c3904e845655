/*
 * Models a license text returned as a protocol response: a version string and a list of chapters,
 * each chapter having a number, a title and a list of numbered sections with descriptions. All
 * three nested types implement Serializable and hold ArrayLists, so a parsed license tree can be
 * written with Java serialization.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class LicenseResponse extends ProtocolResponse<LicenseResponse.Response> {
  public static class Section implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Section and chapter numbers are kept as strings exactly as sent, not parsed into integers.
     */
    @SerializedName("sectionNumber")
    private String mNumber;

    @SerializedName("description")
    private String mDescription;

    public String getDescription() {
      return mDescription;
    }

    public String getNumber() {
      return mNumber;
    }
  }

  public static class Chapter implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("chapterNumber")
    private String mNumber;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("sections")
    private ArrayList<Section> mSections;

    public String getNumber() {
      return mNumber;
    }

    public ArrayList<Section> getSections() {
      return mSections;
    }

    public String getTitle() {
      return mTitle;
    }
  }

  public static class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("version")
    private String mVersion;

    @SerializedName("chapters")
    private ArrayList<Chapter> mChapters;

    public ArrayList<Chapter> getChapters() {
      return mChapters;
    }

    public String getVersion() {
      return mVersion;
    }
  }
}
