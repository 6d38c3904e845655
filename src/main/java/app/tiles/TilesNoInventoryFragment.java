/*
 * Shows a static no-inventory screen: it inflates its layout, sets the toolbar title from a string
 * resource, and records a screen view with analytics each time the fragment resumes.
 */
package app.tiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

/**
 * A simple {@link Fragment} subclass.
 */
public class TilesNoInventoryFragment extends BaseFragment {


    public TilesNoInventoryFragment()
    {
        // Required empty public constructor
    }


    @Override
    public void onViewReady() {
        setToolbarTitle(getResources().getString(StringIds2.tiles_no_inventory_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateContentView(inflater, StyleIds.fragment_tiles_no_inventory, container, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getApp().getAnalytics2().trackScreen("Tiles No Inventory");
    }
}
