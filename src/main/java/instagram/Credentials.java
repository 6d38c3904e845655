package instagram;

/**
 * What a completed OAuth code exchange gives: the account's email and its access and refresh
 * tokens.
 */
public class Credentials {
    public final String accountName;
    public final String accessToken;
    public final String refreshToken;

    public Credentials(String accountName, String accessToken, String refreshToken) {
        this.accountName = accountName;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
