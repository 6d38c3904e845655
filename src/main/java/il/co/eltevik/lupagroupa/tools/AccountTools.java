package il.co.eltevik.lupagroupa.tools;

import android.text.TextUtils;

import app.settings.AppSettings;
import il.co.eltevik.lupagroupa.account.AccountType;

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

    /**
     * Stores the logged-in account; the last name stays as it was.
     */
    public void setUser(String token, String id, String name, String email, boolean anonymous, AccountType accountType) {
        settings.saveAccountInfo(token, id, email, name, settings.getUserLastName(), anonymous, accountType);
    }

    public void setGuest(boolean guest) {
        settings.setAnonymousUser(guest);
    }
}
