/*
 * Activity that shows one inbox campaign: it reads the campaign parcel from its launching intent
 * and places the Localytics detail fragment for it into the layout's container.
 */
package il.co.eltevik.lupagroupa.analytics.localytics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.localytics.android.InboxCampaign;
import com.localytics.android.InboxDetailFragment;

import il.co.eltevik.lupagroupa.R;

/**
 * Class responsible for displaying details about a single campaign in this application's inbox.
 */
public class LocalyticsInboxDetailsActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localytics_inbox_details);

        // After recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null)
        {
            final Intent i = getIntent();
            // The key must match the one the list activity puts into its intent.
            final InboxCampaign campaign = i.getParcelableExtra("campaign");

            // Add the fragment
            final InboxDetailFragment fragment = InboxDetailFragment.newInstance(campaign);
            this.getFragmentManager().beginTransaction().add(R.id.localytics_details_container, fragment).commit();
        }
    }
}
