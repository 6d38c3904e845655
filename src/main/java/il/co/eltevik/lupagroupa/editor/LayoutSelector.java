/*
 * Keeps the layout type currently chosen in the editor, together with the host that supplies page
 * items, scale and text information and that receives layout choices.
 */
package il.co.eltevik.lupagroupa.editor;

import android.os.Bundle;
import android.view.View;

import il.co.eltevik.lupagroupa.BaseFragment;

import java.util.ArrayList;

public class LayoutSelector extends EditorStub {

    public interface LayoutHost {

        void onLayoutSelected(int layoutType);

        ArrayList<LayoutPageItem> getPageItems();

        double getScale();

        boolean hasTextInLayout();
    }

    public LayoutHost listener;

    public int selectedLayout;

    public LayoutSelector(BaseFragment owner, int layoutType, LayoutHost listener) {
        super(owner);
        this.listener = listener;
        this.selectedLayout = layoutType;
    }

    /**
     * A null bundle keeps the constructor's value; a bundle without the key yields 0, Bundle's
     * default for getInt.
     */
    public void restoreSelection(View root, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedLayout = savedInstanceState.getInt("SAVE_SELECTED_LAYOUT");
        }
    }

    public void setSelectedLayout(int layoutType) {
        selectedLayout = layoutType;
    }
}
