package il.co.eltevik.lupagroupa.album_text_page;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.TextBlocksResponse;

import java.io.Serializable;
import java.util.Optional;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the header, body and footer texts of a text page together
 * with their text settings and the QR code data.
 */
public class EpilogProlog implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Creates a copy of another instance. The text items are cloned.
	 */
	public EpilogProlog (EpilogProlog source)
	{
		// Text items are cloned so edits to this copy do not reach the source. The settings are
		// shared, not copied: TextSettings has only final fields, and withMaxCount returns a new
		// instance when the count changes.
		mHeader = source.getHeader ().clone ();
		mBody = source.getBody ().clone ();
		mFooter = source.getFooter ().clone ();
		mQrCodeLink = source.getQrCodeLink ();
		mNeedQrCode = source.mNeedQrCode;

		mHeaderSettings = source.mHeaderSettings;
		mBodySettings = source.mBodySettings;
		mFooterSettings = source.mFooterSettings;

		mTreeCreationTime = source.mTreeCreationTime;
	}

	public EpilogProlog (TextBlocksResponse.TextBlocks response)
	{
		// mHeader is built from getHeader2 and mBody from getHeader. The settings below follow the
		// same mapping and must stay aligned with it.
		TextBlocksResponse.TextBlock epilogue = response.getHeader2 ();
		TextBlocksResponse.TextBlock prologue = response.getHeader ();
		TextBlocksResponse.TextBlock footer = response.getFooter ();

		mHeader = new TextItem (
			epilogue.getText (),
			epilogue.getStyle (),
			epilogue.getAlign ());
		mBody = new TextItem (
			prologue.getText (),
			prologue.getStyle (),
			prologue.getAlign ());
		mFooter = new TextItem (
			footer.getText (),
			footer.getStyle (),
			footer.getAlign ());
		// A null link becomes "", so mQrCodeLink is never null after this constructor. The flag is
		// true only for a non-empty link.
		String link = Optional.ofNullable (response.getQrLink ())
			.orElse ("");
		mQrCodeLink = link;
		mNeedQrCode = !TextUtils.isEmpty (link);

		mHeaderSettings = new TextSettings (epilogue.getSettings ());
		mBodySettings = new TextSettings (prologue.getSettings ());
		mFooterSettings = new TextSettings (footer.getSettings ());

		// The tree creation time is read from the response's getBody, not from a text block.
		mTreeCreationTime = response.getBody ();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EpilogProlog clone ()
	{
		return new EpilogProlog (this);
	}

	public TextItem getBody ()
	{
		return mBody;
	}

	public TextSettings getBodySettings ()
	{
		return mBodySettings;
	}

	public TextItem getFooter ()
	{
		return mFooter;
	}

	public TextSettings getFooterSettings ()
	{
		return mFooterSettings;
	}

	@Override
	public boolean equals (Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof EpilogProlog))
			return false;

		EpilogProlog that = (EpilogProlog) other;

		if (!this.mHeader.equals (that.mHeader))
			return false;
		if (!this.mBody.equals (that.mBody))
			return false;
		if (!this.mFooter.equals (that.mFooter))
			return false;

		// Settings and tree creation time are not compared. The link counts only when both
		// instances need a QR code.
		if (mNeedQrCode != that.mNeedQrCode)
			return false;
		return !mNeedQrCode || TextUtils.equals (mQrCodeLink, that.mQrCodeLink);
	}

	public TextItem getHeader ()
	{
		return mHeader;
	}

	public TextSettings getHeaderSettings ()
	{
		return mHeaderSettings;
	}

	public String getQrCodeLink ()
	{
		return mQrCodeLink;
	}

	/**
	 * @return Returns the tree creation time taken from the response.
	 */
	public String getTreeCreationTime ()
	{
		return mTreeCreationTime;
	}

	/**
	 * @return Returns {@code true} if any of the text fields are not empty.
	 */
	public boolean hasContent ()
	{
		// Only the three texts count. A QR link alone does not make the page have content.
		boolean emptyEpilogue = TextUtils.isEmpty (mHeader.getText ());
		boolean emptyPrologue = TextUtils.isEmpty (mBody.getText ());
		boolean emptyFooter = TextUtils.isEmpty (mFooter.getText ());

		return !emptyEpilogue || !emptyPrologue || !emptyFooter;
	}

	public boolean isNeedQrCode ()
	{
		return mNeedQrCode;
	}

	/**
	 * Sets or resets the need for QRCode.
	 */
	public void setNeedQrCode (boolean need)
	{
		// The link is left as it is, so clearing and then setting the flag restores the earlier
		// link.
		mNeedQrCode = need;
	}

	/**
	 * Sets link for QRCode. Even if this field is empty, it does not
	 * mean that it is not required.
	 */
	public void setQrCodeLink (String link)
	{
		mQrCodeLink = link;
	}

	/**
	 * Text fields. The QR code link is kept apart from the flag that
	 * tells whether a QR code is needed.
	 */
	@SerializedName ("body")
	private TextItem mBody;
	@SerializedName ("footer")
	private TextItem mFooter;
	@SerializedName ("header")
	private TextItem mHeader;
	@SerializedName ("qrlink")
	private String mQrCodeLink;

	@SerializedName ("need_qrcode")
	private boolean mNeedQrCode;

	/**
	 * Text field settings taken from the response.
	 */
	@SerializedName ("body_settings")
	private final TextSettings mBodySettings;
	@SerializedName ("footer_settings")
	private final TextSettings mFooterSettings;
	@SerializedName ("header_settings")
	private final TextSettings mHeaderSettings;

	/**
	 * This field carries no SerializedName annotation, unlike the fields above.
	 */
	private final String mTreeCreationTime;
}
