/*
 * Activity listing inbox campaigns through the Localytics list adapter; tapping a row marks that
 * campaign read and, when it has creative content, opens the details activity with the campaign
 * passed as an intent extra.
 */
package il.co.eltevik.lupagroupa.analytics.localytics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.localytics.android.InboxCampaign;
import com.localytics.android.InboxListAdapter;

import il.co.eltevik.lupagroupa.R;

/**
 * Class responsible for displaying the messages in this application's inbox.
 */
public class LocalyticsInboxListActivity extends Activity implements AdapterView.OnItemClickListener
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localytics_inbox_list);

        final ListView list = (ListView)this.findViewById(R.id.localytics_inbox_list);
        // The no-messages view shows in place of the list whenever the adapter has no items.
        list.setEmptyView(this.findViewById(R.id.localytics_inbox_list_no_messages));
        list.setOnItemClickListener(this);

        final InboxListAdapter adapter = new InboxListAdapter(this);
        list.setAdapter(adapter);
        // Starts loading campaigns into the adapter; the completion callback does nothing.
        adapter.getData(new InboxListAdapter.Listener()
        {
            @Override
            public void didFinishLoadingCampaigns()
            {
            }
        });
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        final InboxListAdapter adapter = (InboxListAdapter)parent.getAdapter();
        final InboxCampaign campaign = adapter.getItem(position);

        campaign.setRead(true);
        // Redraws the rows so the read state just set shows at once.
        adapter.notifyDataSetChanged();

        // Campaigns without creative are only marked read and open nothing.
        if (campaign.hasCreative())
        {
            final Intent i = new Intent(LocalyticsInboxListActivity.this, LocalyticsInboxDetailsActivity.class);
            i.putExtra("campaign", campaign);
            startActivity(i);
        }
    }
}
