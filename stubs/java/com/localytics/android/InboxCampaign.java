// Stand-in for the Localytics SDK's InboxCampaign (com.localytics.android:library, not served). No
// inbox campaigns ever arrive here.
package com.localytics.android;

import android.os.Parcel;
import android.os.Parcelable;

public class InboxCampaign implements Parcelable {
    private boolean read;

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean hasCreative() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(read ? 1 : 0);
    }

    public static final Creator<InboxCampaign> CREATOR = new Creator<InboxCampaign>() {
        @Override
        public InboxCampaign createFromParcel(Parcel in) {
            InboxCampaign campaign = new InboxCampaign();
            campaign.read = in.readInt() != 0;
            return campaign;
        }

        @Override
        public InboxCampaign[] newArray(int size) {
            return new InboxCampaign[size];
        }
    };
}
