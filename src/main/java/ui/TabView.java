package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.ViewIds;

/**
 * The view shown for a tab: a label and a selection indicator.
 */
public class TabView extends LinearLayout {
	
	public TextView label;
	public View indicator;
	public String tabId;

	public TabView(Context context) {
		super(context);
		this.initViews(context);
	}
	
	/**
	 * Inits the views of this tab.
	 */
	public final void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaching to this layout makes the inflated views its children, so findViewById below
		// finds them.
		inflater.inflate(StyleIds.tabView, this, true);

		this.label = (TextView) this.findViewById(ViewIds.tabLabel);
		this.indicator = this.findViewById(ViewIds.tabIndicator);
	}

	/**
	 * Returns this tab's ID.
	 */
	public String getTabId() {
		return this.tabId;
	}

	/**
	 * Sets the width of this tab's label: true wraps its content,
	 * false fills the parent.
	 */
	@SuppressWarnings("deprecation")
	public void setMinWidth(boolean minWidthOptimal) {
		// FILL_PARENT is the deprecated name of MATCH_PARENT, hence the suppression; height 0 with
		// weight 1 leaves the height to the weight in a vertical layout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(minWidthOptimal ? 
						LayoutParams.WRAP_CONTENT : LayoutParams.FILL_PARENT), 
				0, 1.0f);
		this.label.setLayoutParams(lp);
	}

	/**
	 * Sets the visible name of this tab.
	 */
	public void setName(String pageName) {
		this.label.setText(pageName);
	}

	/**
	 * Sets the click listener for this tab.
	 */
	public void setOnButtonClickListener(OnClickListener listener) {
		// The listener goes on the whole tab, not only the label.
		this.setOnClickListener(listener);
	}

	@Override
	public void setSelected(boolean selected) {
		// Only the indicator changes; super is not called, so the view's own selected state stays
		// as it was.
		this.indicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

}
