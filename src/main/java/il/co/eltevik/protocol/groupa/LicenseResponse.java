package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import java.io.Serializable;
import java.util.ArrayList;

import json.JsonName;

/**
 * License text: a version plus chapters, each holding numbered sections. Chapter and section
 * numbers stay strings exactly as received and are not sorted or checked.
 */
public class LicenseResponse extends ProtocolResponse<LicenseResponse.Response> {
  public static class Section implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonName("sectionNumber")
    private String mNumber;

    @JsonName("description")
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

    @JsonName("chapterNumber")
    private String mNumber;

    @JsonName("title")
    private String mTitle;

    @JsonName("sections")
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

    @JsonName("version")
    private String mVersion;

    @JsonName("chapters")
    private ArrayList<Chapter> mChapters;

    public ArrayList<Chapter> getChapters() {
      return mChapters;
    }

    public String getVersion() {
      return mVersion;
    }
  }
}
