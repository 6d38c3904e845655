/*
 * An edit text whose filter accessors do nothing: getFilter always returns null, and setFilter
 * discards its argument.
 */
package il.co.eltevik.lupagroupa.album_text_page;

import android.content.Context;
import android.util.AttributeSet;

import textfilter.DefaultFilter;
import ui.widget.KeyAwareEditText;

/**
 * Text page editor that has no input filter.
 */
public class TextPageEditText extends KeyAwareEditText {

	public TextPageEditText (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DefaultFilter getFilter () {
		return null;
	}

	public void setFilter (DefaultFilter filter) {

	}
}
