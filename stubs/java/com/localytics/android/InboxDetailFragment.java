// Stand-in for the Localytics SDK's InboxDetailFragment (com.localytics.android:library, not served):
// an empty page for a campaign.
package com.localytics.android;

import android.app.Fragment;

public class InboxDetailFragment extends Fragment {

    public static InboxDetailFragment newInstance(InboxCampaign campaign) {
        return new InboxDetailFragment();
    }
}
