/*
 * A card holding a centred horizontal row of inflated icon-and-label buttons, each tagged with its
 * string id. setButtons replaces the row from a list of ButtonItem and shows the card only when
 * the list is non-empty. A click or setCurrentSelectedId records the selected id.
 * updateSelectionState then sets each button's icon to its normal or selected version and bolds
 * the label that matches. Only the click path notifies the OnSelectListener, and that listener is
 * dropped when the view leaves the window.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.LupaFont;
import il.co.eltevik.lupagroupa.ViewIds;

import java.util.ArrayList;

public class VertButtonBarView extends MaterialCardView {

	public interface OnSelectListener {
		void onSelected(String id);
	}

	/**
	 * Holds one button's id, label and two icon resources. As a non-static inner class, it can
	 * only be created through a VertButtonBarView instance.
	 */
	public class ButtonItem {

		public String id;
		public String label;
		public int normalIconRes;
		public int selectedIconRes;

		public ButtonItem(String id, String text, int normalIconResId, int selectedIconResId) {
			this.id = id;
			this.label = text;
			this.normalIconRes = normalIconResId;
			this.selectedIconRes = selectedIconResId;
		}

		public int getNormalIconRes() {
			return normalIconRes;
		}

		public int getSelectedIconRes() {
			return selectedIconRes;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}
	}

	public LinearLayout container;
	public ArrayList<ButtonItem> items;

	public String selectedId = null;
	public OnSelectListener selectionListener = null;

	public VertButtonBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// The card stays hidden until setButtons supplies a non-empty list.
		this.setVisibility(View.INVISIBLE);
		
		container=new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER);
		// Converts 16dp to pixels for the current display density; the result is used as the left
		// and right padding.
		int dimpx=(int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, 
				getResources().getDisplayMetrics()
				);
		container.setPadding(dimpx, 0, dimpx, 0);
		FrameLayout.LayoutParams flp=new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		flp.gravity=Gravity.CENTER;
		addView(container, flp);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releasing the listener
		selectionListener = null;
	}

	public void setListener(OnSelectListener listener) {
		selectionListener = listener;
	}

	public final void addButton(String id, final String txt, int iconResId) {

		// Inflated with this card as parent only for layout params, with attachToRoot false; it is
		// added to container below.
		View btn = LayoutInflater.from(this.getContext()).inflate(LayoutIds.vertButtonBarItem,this,false);
		// The tag carries the id, which lets the shared click handler and updateSelectionState
		// tell the buttons apart.
		btn.setTag(id);
		TextView tv=(TextView)btn.findViewById(ViewIds.buttonLabel);
		tv.setText(txt);
		ImageView iv = (ImageView) btn.findViewById(ViewIds.buttonIcon);
		// Only the normal icon is set here; the selected icon is applied later by
		// updateSelectionState.
		iv.setImageResource(iconResId);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedId = (String) v.getTag();
				updateSelectionState();
				if (selectionListener != null) {
					selectionListener.onSelected(selectedId);
				}
			}
		});
		container.addView(btn);
	}

	public void setButtons(ArrayList<ButtonItem> buttons) {
		container.removeAllViews();
		// items must stay in the same order as container's children, because updateSelectionState
		// pairs child i with items.get(i).
		items = buttons;
		for (ButtonItem bi : buttons) {
			addButton(bi.getId(), bi.getLabel(), bi.getNormalIconRes());
		}
		setVisibility(items.isEmpty() ? View.INVISIBLE : View.VISIBLE);
	}

	public void updateSelectionState() {
		int count = container.getChildCount();
		for (int i=0; i<count; i++) {
			View v = container.getChildAt(i);
			String id = (String) v.getTag();
			ImageView icon = (ImageView) v.findViewById(ViewIds.buttonIcon);
			TextView label = (TextView) v.findViewById(ViewIds.buttonLabel);
			Typeface tf = LupaFont.OPENSANS.getTypeface(getContext());
			// TextUtils.equals accepts null, so when nothing is selected every button shows its
			// normal state.
			if (TextUtils.equals(id, selectedId)) {
				icon.setImageResource(items.get(i).getSelectedIconRes());
				label.setTypeface(tf, Typeface.BOLD);
			}else {
				icon.setImageResource(items.get(i).getNormalIconRes());
				label.setTypeface(tf, Typeface.NORMAL);
			}
				
		}
			
	}

	public void setCurrentSelectedId(String id) {
		// Sets the selection without notifying the listener, unlike a click.
		selectedId = id;
		updateSelectionState();
	}
}
