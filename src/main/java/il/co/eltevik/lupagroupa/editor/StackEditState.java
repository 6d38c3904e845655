/*
 * Holds the tray-editing state: whether the toolbar is showing and a list of Integers marked for
 * removal. saveState writes both into a Bundle under two fixed keys, and restoreState reads them
 * back.
 */
package il.co.eltevik.lupagroupa.editor;

import android.os.Bundle;
import android.view.View;

import il.co.eltevik.lupagroupa.BaseFragment;

import java.util.ArrayList;

public class StackEditState extends EditorStub {

	public interface StackEditCallbacks {

		void setRemoveList(ArrayList<Integer> list);

		ArrayList<FlipImageInfo> getImages();

		ArrayList<Integer> getRemoveList();

		boolean isReady();

	}

	public StackEditCallbacks listener;

	public boolean toolbarVisible = false;

	public boolean interactive = true;

	/**
	 * Starts empty; restoreState replaces the whole list rather than merging into it.
	 */
	public ArrayList<Integer> removeList = new ArrayList<>();

	public StackEditState(BaseFragment parent, StackEditCallbacks listener, boolean interactive) {
		super(parent);
		this.listener = listener;
		this.interactive = interactive;
	}

	public void saveState(Bundle outState) {
		outState.putBoolean("SAVE_TOOLBAR_VISIBLE", toolbarVisible);
		outState.putIntegerArrayList("SAVE_STACK_REMOVE_LIST", removeList);
	}

	public void restoreState(View view, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// With a null bundle the current values stay as they are. A bundle lacking the key
			// makes getIntegerArrayList return null, which then replaces the list.
			removeList = savedInstanceState.getIntegerArrayList("SAVE_STACK_REMOVE_LIST");
			toolbarVisible = savedInstanceState.getBoolean("SAVE_TOOLBAR_VISIBLE");
		}
	}

}
