package il.co.eltevik.lupagroupa.tools;

import android.text.TextUtils;

import app.settings.AppSettings;

/**
 * Account questions the screens ask, answered from the settings. A guest (logged out) has no
 * token or only the anonymous one.
 */
public class AccountTools {
    public final AppSettings settings;

    public AccountTools(AppSettings settings) {
        this.settings = settings;
    }

    public boolean isLoggedOut() {
        return TextUtils.isEmpty(settings.getToken()) || settings.isAnonymousUser();
    }

    public boolean isGuest() {
        return isLoggedOut();
    }

    public boolean isCalendarEnabled() {
        return settings.calendarNative.resolveEnabled();
    }

    public boolean isLegalNoticeAccepted() {
        return settings.isLicenseVersionAccepted();
    }
}
