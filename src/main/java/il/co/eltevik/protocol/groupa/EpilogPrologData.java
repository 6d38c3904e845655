/*
 * Converts an EpilogProlog's header, body and footer text items and its QR code link into a
 * structure that Gson renders as JSON through toString. Each text part keeps its text, font style
 * and alignment under the keys text, style and align.
 */
package il.co.eltevik.protocol.groupa;

import il.co.eltevik.lupagroupa.album_text_page.EpilogProlog;
import il.co.eltevik.lupagroupa.album_text_page.TextItem;

import com.google.gson.Gson;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class EpilogPrologData implements Serializable {
  private static final long serialVersionUID = 1L;
  @SerializedName("title")
  private TextData mTitle;
  @SerializedName("body")
  private TextData mBody;
  @SerializedName("footer")
  private TextData mFooter;
  @SerializedName("qrlink")
  private String mQrCodeLink;

  public EpilogPrologData(EpilogProlog epilogProlog) {
    mTitle = new TextData(epilogProlog.getHeader());
    mBody = new TextData(epilogProlog.getBody());
    mFooter = new TextData(epilogProlog.getFooter());
    // When no QR code is wanted, the link is the empty string rather than null, so the "qrlink"
    // key still appears in the JSON.
    if (epilogProlog.isNeedQrCode()) {
      mQrCodeLink = epilogProlog.getQrCodeLink();
    } else {
      mQrCodeLink = "";
    }
  }

  @Override
  public String toString() {
    return new Gson().toJson(this);
  }

  public static class TextData implements Serializable {
    private static final long serialVersionUID = 1L;
    @SerializedName("text")
    private String mText;
    @SerializedName("style")
    private String mFontStyle;
    @SerializedName("align")
    private String mFontAlign;

    public TextData(TextItem textItem) {
      mText = textItem.getText();
      mFontStyle = textItem.getFontStyle();
      mFontAlign = textItem.getFontAlign();
    }
  }
}
