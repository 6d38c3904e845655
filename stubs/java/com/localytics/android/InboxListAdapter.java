// Stand-in for the Localytics SDK's InboxListAdapter (com.localytics.android:library, not served).
// The inbox it loads is always empty.
package com.localytics.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class InboxListAdapter extends BaseAdapter {

    public interface Listener {
        void didFinishLoadingCampaigns();
    }

    public InboxListAdapter(Context context) {
    }

    public void getData(Listener listener) {
        listener.didFinishLoadingCampaigns();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public InboxCampaign getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
