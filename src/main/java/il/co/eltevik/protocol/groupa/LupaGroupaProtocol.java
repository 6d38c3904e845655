package il.co.eltevik.protocol.groupa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.api.CalendarDateResponse;
import app.api.SabbathZonesResponse;
import app.net.NoProxySelector;
import app.net.model.UploadTreeResponse;
import app.net.response.OptionalPayloadResponse;
import app.settings.AppSettings;

import calendar.CreateCalendarResponse;
import calendar.SettingsResponse;

import il.co.eltevik.image.LupaFace;
import il.co.eltevik.lupagroupa.AnonymousRole;
import il.co.eltevik.lupagroupa.FlowGoBasket;
import il.co.eltevik.lupagroupa.LicenseInfo;
import il.co.eltevik.lupagroupa.account.ProfileFlowKind;
import il.co.eltevik.lupagroupa.album_text_page.EpilogProlog;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.lupagroupa.theme.ThemeApiKind;
import il.co.eltevik.protocol.api.RenderPageResponse;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import il.co.eltevik.protocol.groupa.service.ImageUploadResult;
import il.co.eltevik.protocol.groupa.service.UploadImageData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import media.cache.ImageLoader;

import model.CalendarPagesResponse;
import model.SkinsResponse;

import protocol.PersonalDatesResponse;

import textfilter.CodePointSets;

/**
 * The app's side of the Groupa server protocol. It builds the Retrofit clients on the server it is
 * given (see resolveServer), holds the user token and the listeners, and turns failures into
 * ServerError (an HTTP error status) or NetworkError (no answer). A server answer with an error
 * code is passed on as it is; callers check isSuccess().
 */
public class LupaGroupaProtocol implements ImageLoader.HeaderProvider {

    private static final String TAG = "LupaGroupaProtocol";

    private static final Gson GSON = new Gson();

    /** The album upload service, started by name (see addUploads). */
    private static final String UPLOAD_SERVICE = "il.co.eltevik.protocol.groupa.service.UploadService";

    /** The calendar format version createcalendar is asked for. */
    private static final int CALENDAR_VERSION = 2;

    /** The local broadcast LupaFirebaseMessagingService sends for a "lupa" push. */
    private static final String BROADCAST_ACTION_LUPA_PUSH_RECEIVED = "BROADCAST_ACTION_LUPA_PUSH_RECEIVED";

    // ===== server description ========================================================================================

    /** The API domains a ServerInfo names by kind. */
    public enum ServerApiDomain {
        MAIN("main"),
        IMG("img"),
        BACKGROUND("background");

        public final String code;

        ServerApiDomain(String code) {
            this.code = code;
        }
    }

    /**
     * A server: its code and title, the base URIs of its services and its options. IMG and
     * BACKGROUND may hold MAIN_MARKER, meaning the MAIN domain serves them too. Immutable; kept
     * in the settings as JSON.
     */
    public static class ServerInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public static final String MAIN_MARKER = "@main";

        public static final ServerInfo EMPTY = new ServerInfo(null, null, null, null, null, null, null, null, null, null, null);

        public final String code;
        public final String title;
        public final String mainUri;
        public final String imgUri;
        public final String backgroundUri;
        public final String calendarUri;
        public final String checkoutUri;
        public final String paymentsApiUri;
        public final String tilesUri;
        public final String tilesCheckoutUri;
        public final String connectUri;
        public final int options;

        public ServerInfo(String code, String title, String mainUri, String imgUri, String backgroundUri,
                          String calendarUri, String checkoutUri, String paymentsApiUri, String tilesUri,
                          String tilesCheckoutUri, String connectUri) {
            this(code, title, mainUri, imgUri, backgroundUri, calendarUri, checkoutUri, paymentsApiUri, tilesUri,
                    tilesCheckoutUri, connectUri, 0);
        }

        private ServerInfo(String code, String title, String mainUri, String imgUri, String backgroundUri,
                           String calendarUri, String checkoutUri, String paymentsApiUri, String tilesUri,
                           String tilesCheckoutUri, String connectUri, int options) {
            this.code = code;
            this.title = title;
            this.mainUri = mainUri;
            this.imgUri = imgUri;
            this.backgroundUri = backgroundUri;
            this.calendarUri = calendarUri;
            this.checkoutUri = checkoutUri;
            this.paymentsApiUri = paymentsApiUri;
            this.tilesUri = tilesUri;
            this.tilesCheckoutUri = tilesCheckoutUri;
            this.connectUri = connectUri;
            this.options = options;
        }

        public ServerInfo withCode(String code) {
            return new ServerInfo(code, title, mainUri, imgUri, backgroundUri, calendarUri, checkoutUri,
                    paymentsApiUri, tilesUri, tilesCheckoutUri, connectUri, options);
        }

        public ServerInfo withTitle(String title) {
            return new ServerInfo(code, title, mainUri, imgUri, backgroundUri, calendarUri, checkoutUri,
                    paymentsApiUri, tilesUri, tilesCheckoutUri, connectUri, options);
        }

        public ServerInfo withDomainUri(ServerApiDomain domain, String uri) {
            return new ServerInfo(code, title,
                    domain == ServerApiDomain.MAIN ? uri : mainUri,
                    domain == ServerApiDomain.IMG ? uri : imgUri,
                    domain == ServerApiDomain.BACKGROUND ? uri : backgroundUri,
                    calendarUri, checkoutUri, paymentsApiUri, tilesUri, tilesCheckoutUri, connectUri, options);
        }

        public ServerInfo withOptions(int options) {
            return new ServerInfo(code, title, mainUri, imgUri, backgroundUri, calendarUri, checkoutUri,
                    paymentsApiUri, tilesUri, tilesCheckoutUri, connectUri, options);
        }

        /** The domain's URI; a MAIN_MARKER entry gives the MAIN URI. */
        public String getDomainUri(ServerApiDomain domain) {
            String uri = domain == ServerApiDomain.MAIN ? mainUri : domain == ServerApiDomain.IMG ? imgUri : backgroundUri;
            return MAIN_MARKER.equals(uri) ? mainUri : uri;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ServerInfo)) {
                return false;
            }
            ServerInfo other = (ServerInfo) obj;
            return options == other.options && Objects.equals(code, other.code) && Objects.equals(title, other.title)
                    && Objects.equals(mainUri, other.mainUri) && Objects.equals(imgUri, other.imgUri)
                    && Objects.equals(backgroundUri, other.backgroundUri) && Objects.equals(calendarUri, other.calendarUri)
                    && Objects.equals(checkoutUri, other.checkoutUri) && Objects.equals(paymentsApiUri, other.paymentsApiUri)
                    && Objects.equals(tilesUri, other.tilesUri) && Objects.equals(tilesCheckoutUri, other.tilesCheckoutUri)
                    && Objects.equals(connectUri, other.connectUri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, mainUri, imgUri, backgroundUri);
        }

        @NonNull
        @Override
        public String toString() {
            return "{ code: " + code + " main: " + mainUri + " img: " + imgUri + " background: " + backgroundUri + " }";
        }
    }

    /**
     * The servers the settings can name, stored by their info's code. Only the public cloud's
     * addresses are known (GroupaServers); DEBUG and TEST stand on them under their own codes.
     */
    public enum ServerId {
        DEBUG(GroupaServers.activeServer.withCode("debug").withTitle("Debug Cloud")),
        TEST(GroupaServers.currentServer.withCode("test").withTitle("Test Cloud")),
        PUBLIC(GroupaServers.productionServer);

        public final ServerInfo info;

        ServerId(ServerInfo info) {
            this.info = info;
        }

        public static ServerId fromCode(String code, ServerId defaultValue) {
            for (ServerId id : values()) {
                if (TextUtils.equals(id.info.code, code)) {
                    return id;
                }
            }
            return defaultValue;
        }
    }

    /** Which screen asks for a flip-book tree. */
    public enum GetFlipBookTreeFrom {
        EDITOR,
        PREVIEW,
        FLIPBOOK
    }

    /** The part of a spread a snapshot shows. */
    public enum SpreadSide {
        FRONT("front"),
        FULL("full");

        public final String code;

        SpreadSide(String code) {
            this.code = code;
        }
    }

    // ===== errors ====================================================================================================

    /**
     * The server answered with an HTTP error status (statusCode), or, when statusCode is null, a
     * server answer's error code and symbol were turned into an error by the caller.
     */
    public static class ServerError extends Exception {
        private final Integer statusCode;
        private final int errorCode;

        public ServerError(Integer statusCode, int errorCode, String symbolicCode) {
            super(symbolicCode);
            this.statusCode = statusCode;
            this.errorCode = errorCode;
        }

        /** The HTTP status, 0 when there was none. */
        public int getStatusCode() {
            return statusCode != null ? statusCode : 0;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getSymbolicCode() {
            return getMessage();
        }
    }

    /** No answer came: the connection failed or broke. */
    public static class NetworkError extends Exception {
        public NetworkError(Throwable cause) {
            super(cause);
        }
    }

    // ===== listeners =================================================================================================

    public interface LoginListener {
        /** The server refused the user's token (HTTP 403): the user must log in again. */
        void onRedirectToLogin();
    }

    public interface StopListener {
        /** The uploads have stopped; requests that must not overlap them may run now. */
        void onStopState();
    }

    public interface PushListener {
        void onPushReceived(String action, String albumAccessToken, String adminName, String friendName);

        /** The FCM messaging service was handed a new device token. */
        void onFcmTokenUpdated(String token);
    }

    public interface UploadListener {
        void onUploadCount(int count);

        void onUploadResult(String albumId, AlbumImage image);

        void onUploadFinished(boolean hasError, boolean hasDub, boolean hasNoAccess, boolean noAlbum, boolean closedAlbum, boolean hasErrorProduction);
    }

    // ===== memos of failed requests ==================================================================================

    /** One failed request's message and when it happened; sent once the log carrying it went out. */
    public static class Memo implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Date date;
        public final String text;
        public boolean sent;

        public Memo(Date date, String text) {
            this.date = date;
            this.text = text;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Memo)) {
                return false;
            }
            Memo other = (Memo) obj;
            return sent == other.sent && Objects.equals(date, other.date) && Objects.equals(text, other.text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(date, text, sent);
        }
    }

    /**
     * The memos kept in the settings. EMPTY is shared: add to a list read from the settings, not
     * to EMPTY itself.
     */
    public static class MemoList implements Serializable {
        private static final long serialVersionUID = 1L;

        public static final MemoList EMPTY = new MemoList();

        private final ArrayList<Memo> memos = new ArrayList<>();

        public void addMemo(Memo memo) {
            memos.add(memo);
        }

        /** True when a memo has not been sent yet. */
        public boolean hasChanges() {
            for (Memo memo : memos) {
                if (!memo.sent) {
                    return true;
                }
            }
            return false;
        }

        public void markSent(boolean sent) {
            for (Memo memo : memos) {
                memo.sent = sent;
            }
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof MemoList && memos.equals(((MemoList) obj).memos);
        }

        @Override
        public int hashCode() {
            return memos.hashCode();
        }

        /** One line a memo: its UTC time and its message. */
        @NonNull
        @Override
        public String toString() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            StringBuilder sb = new StringBuilder();
            for (Memo memo : memos) {
                sb.append(memo.date != null ? format.format(memo.date) : "-").append(' ').append(memo.text).append('\n');
            }
            return sb.toString();
        }
    }

    // ===== state =====================================================================================================

    private final Map<String, String> extras = new HashMap<>();

    private final CopyOnWriteArrayList<LoginListener> loginListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<StopListener> stopListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PushListener> pushListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<UploadListener> uploadListeners = new CopyOnWriteArrayList<>();

    /** Images still queued for upload, by album event token. */
    private final Map<String, Integer> uploadCounts = new HashMap<>();
    /** Images queued for upload since an album's uploads began, by album event token. */
    private final Map<String, Integer> uploadTotals = new HashMap<>();
    private boolean uploadsRunning;
    /** Hears each image the upload service finishes (null: none). */
    private il.co.eltevik.protocol.groupa.UploadListener uploadStatsListener;
    private boolean uploadStopped;

    private final Context context;
    private volatile String token;
    private ServerInfo server;
    private AlbumApi albumApi;
    private LicenseApi licenseApi;
    private GroupaApi groupaApi;
    private LupaApi lupaApi;
    private BasketApi basketApi;

    /** Clients on the server the settings name (configureServers); push broadcasts reach the push listeners. */
    public LupaGroupaProtocol(Context context, AppSettings settings) {
        this.context = context;
        configureServers(settings);
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    for (PushListener listener : pushListeners) {
                        listener.onPushReceived(intent.getStringExtra("BROADCAST_EXTRA_ACTION"),
                                intent.getStringExtra("BROADCAST_EXTRA_EVENT_TOKEN"),
                                intent.getStringExtra("BROADCAST_EXTRA_MASTER_NAME"),
                                intent.getStringExtra("BROADCAST_EXTRA_ALBUM_NAME"));
                    }
                }
            }, new IntentFilter(BROADCAST_ACTION_LUPA_PUSH_RECEIVED));
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    for (PushListener listener : pushListeners) {
                        listener.onFcmTokenUpdated(intent.getStringExtra("BROADCAST_EXTRA_NEW_TOKEN"));
                    }
                }
            }, new IntentFilter("BROADCAST_ACTION_LUPA_FCM_TOKEN_UPDATED"));
            IntentFilter uploads = new IntentFilter("BROADCAST_ACTION_STATE_CHANGED");
            uploads.addAction("BROADCAST_ACTION_UPLOAD_FINISHED");
            uploads.addAction("BROADCAST_ACTION_STATE_STOPPED");
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    onUploadBroadcast(intent);
                }
            }, uploads);
        }
    }

    /**
     * The server the settings name: the info of serverId, with the domains the app config sent
     * (remoteInfo, may be null or EMPTY) laid over it, and, when serverUriMain is set, every
     * service moved onto that server (keeping each service's path), so that a run can point the
     * app at one server of its own, e.g. http://127.0.0.1:PORT/.
     */
    public static ServerInfo resolveServer(ServerId serverId, ServerInfo remoteInfo, String serverUriMain) {
        ServerInfo server = serverId.info;
        if (remoteInfo != null) {
            for (ServerApiDomain domain : ServerApiDomain.values()) {
                String uri = domain == ServerApiDomain.MAIN ? remoteInfo.mainUri : domain == ServerApiDomain.IMG ? remoteInfo.imgUri : remoteInfo.backgroundUri;
                if (!TextUtils.isEmpty(uri)) {
                    server = server.withDomainUri(domain, uri);
                }
            }
        }
        if (!TextUtils.isEmpty(serverUriMain)) {
            server = new ServerInfo(server.code, server.title, serverUriMain,
                    rebase(server.imgUri, serverUriMain), rebase(server.backgroundUri, serverUriMain),
                    rebase(server.calendarUri, serverUriMain), rebase(server.checkoutUri, serverUriMain),
                    rebase(server.paymentsApiUri, serverUriMain), rebase(server.tilesUri, serverUriMain),
                    rebase(server.tilesCheckoutUri, serverUriMain), rebase(server.connectUri, serverUriMain),
                    server.options);
        }
        return server;
    }

    /** uri's path on base's scheme, host and port; a marker or empty uri stays. */
    private static String rebase(String uri, String base) {
        if (TextUtils.isEmpty(uri) || ServerInfo.MAIN_MARKER.equals(uri)) {
            return uri;
        }
        String path = URI.create(uri).getRawPath();
        String root = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return root + (path != null ? path : "");
    }

    /** Builds the clients on the server the settings name (see resolveServer). */
    public void configureServers(AppSettings settings) {
        setServer(resolveServer(settings.serverId.resolveDefault(),
                settings.apiDomainRemoteAllowed.getValue() ? settings.apiDomainRemoteInfo.resolveDefault() : null,
                settings.serverUriMain.getValue()));
    }

    private void setServer(ServerInfo server) {
        this.server = server;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .proxySelector(NoProxySelector.INSTANCE)
                .addInterceptor(new SettingsHeaderInterceptor())
                .build();
        albumApi = retrofit(client, server.getDomainUri(ServerApiDomain.MAIN)).create(AlbumApi.class);
        licenseApi = retrofit(client, server.getDomainUri(ServerApiDomain.MAIN)).create(LicenseApi.class);
        groupaApi = retrofit(client, server.calendarUri).create(GroupaApi.class);
        lupaApi = retrofit(client, server.tilesUri).create(LupaApi.class);
        basketApi = retrofit(client, server.paymentsApiUri).create(BasketApi.class);
    }

    private static Retrofit retrofit(OkHttpClient client, String baseUri) {
        return new Retrofit.Builder()
                .baseUrl(baseUri.endsWith("/") ? baseUri : baseUri + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
    }

    public String getToken() {
        return token;
    }

    /** The user's token that requests carry; null when signed out. */
    public void setToken(String token) {
        this.token = token;
    }

    /** The common headers every request carries, for the image caches' requests too. */
    @Override
    public Map<String, String> getRequestHeaders() {
        return new HashMap<>(extras);
    }

    /** An image address of this server with the user's current token in place of the one it was built with. */
    @Override
    public String rewriteUrl(String url) {
        Uri uri = Uri.parse(url);
        if (token == null || uri.getQueryParameter("token") == null) {
            return url;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            builder.appendQueryParameter(name, name.equals("token") ? token : uri.getQueryParameter(name));
        }
        return builder.build().toString();
    }

    // ===== listeners =================================================================================================

    public void addLoginListener(LoginListener listener) {
        loginListeners.addIfAbsent(listener);
    }

    public void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    public void addStopListener(StopListener listener) {
        stopListeners.addIfAbsent(listener);
    }

    public void removeStopListener(StopListener listener) {
        stopListeners.remove(listener);
    }

    public void addPushListener(PushListener listener) {
        pushListeners.addIfAbsent(listener);
    }

    public void removePushListener(PushListener listener) {
        pushListeners.remove(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.addIfAbsent(listener);
    }

    public void removeUploadListener(UploadListener listener) {
        uploadListeners.remove(listener);
    }

    /** The listener the upload service tells of each finished image, or null. */
    public il.co.eltevik.protocol.groupa.UploadListener getUploadListener() {
        return uploadStatsListener;
    }

    public void setUploadListener(il.co.eltevik.protocol.groupa.UploadListener listener) {
        uploadStatsListener = listener;
    }

    // ===== uploads ===================================================================================================

    /**
     * Queues the images for upload in the album upload service (service.UploadService), which
     * keeps its queue in a file, so uploads go on after a restart. Its broadcasts keep the counts
     * here and reach the upload listeners.
     */
    public void addUploads(ArrayList<UploadImageData> images) {
        Intent intent = uploadServiceIntent(null);
        intent.putExtra("UPLOAD_IMAGE_DATA_LIST", images);
        intent.putExtra("FOREGROUND", true);
        startUploadService(intent);
    }

    /** Lets the uploads go on after stopUpload: the service reads its stored queue and goes on. */
    public void startUpload() {
        uploadStopped = false;
        startUploadService(uploadServiceIntent(null));
    }

    /** Stops the uploads, keeping the queue; the stop listeners hear when the service has stopped. */
    public void stopUpload() {
        uploadStopped = true;
        if (uploadsRunning) {
            startUploadService(uploadServiceIntent("ACTION_STOP"));
        } else {
            notifyStopped();
        }
    }

    /** Stops the cycle; the caller starts it again with startUpload once its request is done. */
    public void restartFetchCycle() {
        stopUpload();
    }

    /** Whether the uploads were stopped and not started again. */
    public boolean isUploadBlocked() {
        return uploadStopped;
    }

    /** Drops every queued upload (the user logged out). */
    public void cleanUploads() {
        uploadCounts.clear();
        uploadTotals.clear();
        notifyUploadCount();
        startUploadService(uploadServiceIntent("ACTION_CLEAN"));
    }

    /** Drops the album's queued and running uploads. */
    public void cancelAlbumUpload(String eventToken) {
        uploadCounts.remove(eventToken);
        uploadTotals.remove(eventToken);
        notifyUploadCount();
        Intent intent = uploadServiceIntent("ACTION CANCEL ALBUM");
        intent.putExtra("EVENT_TOKEN", eventToken);
        startUploadService(intent);
    }

    /** Images still to upload, in all albums. */
    public int getUploadCount() {
        int count = 0;
        for (int c : uploadCounts.values()) {
            count += c;
        }
        return count;
    }

    /** Images of the album still to upload. */
    public int getUploadCountFor(String eventToken) {
        Integer count = uploadCounts.get(eventToken);
        return count != null ? count : 0;
    }

    /** Images queued for the album since its uploads began (done ones too), until its last one is done. */
    public int getUploadSize(String eventToken) {
        Integer count = uploadTotals.get(eventToken);
        return count != null ? count : 0;
    }

    public boolean isUploadFinished() {
        return getUploadCount() == 0;
    }

    private Intent uploadServiceIntent(String action) {
        Intent intent = new Intent(action);
        if (context != null) {
            intent.setClassName(context, UPLOAD_SERVICE);
        }
        return intent;
    }

    private void startUploadService(Intent intent) {
        if (context != null) {
            context.startService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void onUploadBroadcast(Intent intent) {
        switch (String.valueOf(intent.getAction())) {
            case "BROADCAST_ACTION_STATE_CHANGED":
                uploadsRunning = true;
                Map<String, Integer> sizes = (Map<String, Integer>) intent.getSerializableExtra("BROADCAST_EXTRA_UPLOAD_LIST_OF_SIZES");
                Map<String, Integer> totals = (Map<String, Integer>) intent.getSerializableExtra("BROADCAST_EXTRA_UPLOAD_COUNTS");
                uploadCounts.clear();
                if (sizes != null) {
                    uploadCounts.putAll(sizes);
                }
                uploadTotals.clear();
                if (totals != null) {
                    uploadTotals.putAll(totals);
                }
                ImageUploadResult result = (ImageUploadResult) intent.getSerializableExtra("BROADCAST_EXTRA_UPLOAD_RESULT");
                if (result != null && result.getAlbumImage() != null) {
                    for (UploadListener listener : uploadListeners) {
                        listener.onUploadResult(result.getEventToken(), result.getAlbumImage());
                    }
                }
                notifyUploadCount();
                break;
            case "BROADCAST_ACTION_UPLOAD_FINISHED":
                uploadsRunning = false;
                for (UploadListener listener : uploadListeners) {
                    listener.onUploadFinished(!intent.getBooleanExtra("BROADCAST_EXTRA_UPLOAD_SUCCESS", true),
                            intent.getBooleanExtra("BROADCAST_EXTRA_UPLOAD_DUPLICATE_EXIST", false),
                            intent.getBooleanExtra("BROADCAST_EXTRA_NO_ALBUM_ACCESS", false),
                            intent.getBooleanExtra("BROADCAST_EXTRA_NO_ALBUM_EXIST", false),
                            intent.getBooleanExtra("BROADCAST_EXTRA_CLOSED_TO_UPLOAD", false),
                            intent.getBooleanExtra("BROADCAST_EXTRA_ALBUM_IN_PRODUCTION", false));
                }
                break;
            case "BROADCAST_ACTION_STATE_STOPPED":
                uploadsRunning = false;
                notifyStopped();
                break;
            default:
                break;
        }
    }

    private void notifyStopped() {
        for (StopListener listener : stopListeners) {
            listener.onStopState();
        }
    }

    private void notifyUploadCount() {
        int count = getUploadCount();
        for (UploadListener listener : uploadListeners) {
            listener.onUploadCount(count);
        }
    }

    // ===== requests ==================================================================================================

    /** Maps a failure to ServerError or NetworkError; a 403 (the token is refused) also tells the login listeners. */
    private <T> Single<T> call(Single<T> request) {
        return request.onErrorResumeNext(error -> mapError(error, true));
    }

    /** As call, for the log-ins and the password reminder: their 403 refuses the request, not the token, and their callers show it. */
    private <T> Single<T> callRefusable(Single<T> request) {
        return request.onErrorResumeNext(error -> mapError(error, false));
    }

    private <T> SingleSource<T> mapError(Throwable error, boolean tokenRefused) {
        if (error instanceof HttpException) {
            int status = ((HttpException) error).code();
            if (status == 403 && tokenRefused) {
                AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    for (LoginListener listener : loginListeners) {
                        listener.onRedirectToLogin();
                    }
                });
            }
            return Single.error(new ServerError(status, 0, error.getMessage()));
        }
        if (error instanceof IOException) {
            return Single.error(new NetworkError(error));
        }
        return Single.error(error);
    }

    /** A new anonymous user; its token comes in the payload. */
    public Single<UserResponse> anonymousLogin() {
        return call(albumApi.tempLogin(extras));
    }

    public Single<AppConfigResponse> getAppConfig() {
        return call(albumApi.getAcceptScreen(extras));
    }

    /** The license's version and terms and privacy links (see parseLicense). */
    public Single<LicenseResponse2> getLicense() {
        return call(licenseApi.getLicense(extras));
    }

    /** The license text in chapters. */
    public Single<LicenseResponse> requestLicense() {
        return call(albumApi.getLicense(extras, token));
    }

    public Single<UserProfileResponse> getProfile(ProfileFlowKind flow) {
        return call(albumApi.getPersonalInfo(extras, token));
    }

    public Single<OptionalPayloadResponse> updateAlbumDetails(String firstName, String lastName, String email, String birthDate, String mobile, ProfileFlowKind flow) {
        return call(albumApi.setPersonalInfo(extras, token, firstName, lastName, email, birthDate, mobile));
    }

    /** Login with e-mail and password; anonymousToken is the anonymous user's token, or null. */
    public Single<UserResponse> fetchFlowItem(String email, String password, String anonymousToken, ProfileFlowKind flow) {
        return callRefusable(flow == ProfileFlowKind.V1
                ? albumApi.login(extras, token, email, password, anonymousToken)
                : albumApi.login2(extras, token, email, password, anonymousToken));
    }

    /**
     * Registers the current (anonymous) user, whose token goes as the temporary token; the terms
     * were accepted on the form. The language, when chosen, goes with the request's headers.
     */
    public Single<UserResponse> updateBookSettings(String firstName, String lastName, String birthDate, String email, String mobile, String password,
                                                   String languageCode, boolean newsletter, boolean fromDeeplink, ProfileFlowKind flow) {
        Map<String, String> headers = new HashMap<>(extras);
        if (languageCode != null) {
            headers.put("lang", languageCode);
        }
        return call(flow == ProfileFlowKind.V1
                ? albumApi.checkIn(headers, token, firstName, lastName, birthDate, email, mobile, password, token, true, newsletter, fromDeeplink)
                : albumApi.checkIn2(headers, token, firstName, lastName, birthDate, email, mobile, password, token, true, newsletter, fromDeeplink));
    }

    /** Login or sign-up with a Google or Facebook token. */
    public Single<UserResponse> fetchFlowAlbum(String platform, String authToken, String anonymousToken, ProfileFlowKind flow) {
        return callRefusable(flow == ProfileFlowKind.V1
                ? albumApi.signUpExternal(extras, token, platform, authToken, anonymousToken)
                : albumApi.signUpExternal2(extras, token, platform, authToken, anonymousToken));
    }

    /** Sends a password reminder to the e-mail. */
    public Single<OptionalPayloadResponse> fetchFlowList(String email, ProfileFlowKind flow) {
        return callRefusable(flow == ProfileFlowKind.V1
                ? albumApi.passReminder(extras, token, email)
                : albumApi.passReminder2(extras, token, email));
    }

    /** Changes the password. */
    public Single<OptionalPayloadResponse> fetchAlbumForFlow(String currentPassword, String newPassword, ProfileFlowKind flow) {
        return call(albumApi.changePass(extras, token, currentPassword, newPassword));
    }

    public Single<OptionalPayloadResponse> deleteAccount(String password, String fcmToken) {
        return call(albumApi.deleteAccount(extras, token, password, fcmToken));
    }

    public Single<OptionalPayloadResponse> deleteAccountWithClaims(String password, String fcmToken) {
        return call(albumApi.deleteAccount2(extras, token, password, fcmToken));
    }

    /** The debug flows' stand-in for a delete: succeeds without asking the server. */
    public Single<OptionalPayloadResponse> simulateDeleteAccount() {
        return Single.fromCallable(OptionalPayloadResponse::new);
    }

    /** Server side of the logout; the FCM token stops getting this user's pushes. */
    public Single<OptionalPayloadResponse> fetchAlbumCounts(String fcmToken) {
        return call(albumApi.logout(extras, token, fcmToken));
    }

    /** Basket counters. */
    public Single<CountersResponse> fetchFlowOptions() {
        return call(albumApi.getCounters(extras, token));
    }

    /** Sends the device's FCM token. */
    public Single<OptionalPayloadResponse> fetchBookConfig(String fcmToken) {
        return call(albumApi.updateFcmToken(extras, token, fcmToken));
    }

    /** A fresh token for the user; the payload is the token. */
    public Single<SingleStringResponse> refreshLogin() {
        return call(albumApi.refreshToken(extras, token));
    }

    /** Whether the user has a book. */
    public Single<BooleanResponse> fetchUploadStatus() {
        return call(albumApi.checkBookExists(extras, token));
    }

    /** The user's albums. */
    public Single<ItemListResponse> fetchAlbums() {
        return call(albumApi.getUserAlbums(extras, token, null));
    }

    /** The products (book formats) the album can be made into. */
    public Single<ProductCatalogResponse> fetchAlbumStats(String eventToken) {
        return call(albumApi.getBookFormats(extras, token, eventToken));
    }

    /** The album a share link's token leads to. */
    public Single<EventInfoResponse2> fetchAlbumAccess(String sharedToken) {
        return call(albumApi.getFriendShareInfo(extras, token, sharedToken));
    }

    public Single<FriendGroupsResponse> fetchFriendGroup(String eventToken) {
        return call(albumApi.getFriendList(extras, token, eventToken));
    }

    /** Approves a friend's request to join the album. */
    public Single<OptionalPayloadResponse> updateAlbumPrefs(String eventToken, String masterToken) {
        return call(albumApi.friendApproved(extras, token, eventToken, masterToken));
    }

    /** Removes a friend from the album. */
    public Single<OptionalPayloadResponse> updateAlbumCaption(String eventToken, String masterToken) {
        return call(albumApi.friendDelete(extras, token, eventToken, masterToken));
    }

    /** The advert screen's image. */
    public Single<ScreenImageResponse> createAdvertRequest() {
        return call(albumApi.getAdvertScreen(extras, token));
    }

    /** Previews of all the user's albums. */
    public Single<PreviewListResponse> requestPreviews() {
        return call(albumApi.getAlbumsPreview2(extras, token));
    }

    /** The preview of one album. */
    public Single<PreviewListResponse> fetchAlbumStatus(String eventToken) {
        return call(albumApi.getAlbumPreview2(extras, token, eventToken));
    }

    /** How far the server got with a closed album. */
    public Single<UploadStatusResponse> getAlbumProgress(String eventToken) {
        return call(albumApi.getAlbumProgress(extras, token, eventToken));
    }

    public Single<TextResponse> getProductDescription(String productType) {
        return call(albumApi.getProductDescription(extras, token, productType));
    }

    /**
     * Puts an album in the basket as a book of the format, cover and page types; null ones are
     * left out, and the server takes the album's own (a flip book goes to the basket as it is).
     */
    public Single<EventResponse> fetchLegacyAlbum(String eventToken, Integer format, Integer coverType, Integer pageType, Integer quantity) {
        return call(albumApi.addAlbumToBasket(extras, token, eventToken, format, coverType, pageType, quantity));
    }

    /** A copy of the album; the payload is the copy's event token. */
    public Single<StringResponse2> duplicateAlbumRequest(String eventToken) {
        return call(albumApi.duplicateAlbum(extras, token, eventToken));
    }

    /** Deletes the user's album with its images (refused while it is in the basket or in print). */
    public Single<OptionalPayloadResponse> deleteAlbum(String eventToken) {
        return call(albumApi.deleteAlbum2(extras, token, eventToken));
    }

    public Single<OptionalPayloadResponse> deleteImage(String eventToken, String imageName, boolean useDeleter) {
        return call(albumApi.deleteImage(extras, token, eventToken, imageName, useDeleter));
    }

    public Single<AlbumImageResponse2> setImageText(String eventToken, String imageName, String text) {
        return call(albumApi.setText(extras, token, eventToken, imageName, text));
    }

    /** Sends the zipped logs with their description; crash logs go to their own endpoint. */
    public Single<OptionalPayloadResponse> uploadLog(String description, byte[] zipData, boolean crash) {
        MultipartBody.Part log = MultipartBody.Part.createFormData("log", "log.zip", RequestBody.create(zipData, MediaType.get("application/zip")));
        return call(crash
                ? albumApi.uploadLogCrash(extras, token, description, log)
                : albumApi.uploadLog(extras, token, description, log));
    }

    // ===== albums ====================================================================================================

    /** A new album of the type; the payload is the album. */
    public Single<BookListResponse> createAlbum(String name, String albumType, boolean flipbookNew) {
        return call(albumApi.updateAlbumByType(extras, token, albumType, name, flipbookNew));
    }

    /**
     * One album with its images (only the named ones when imageIds is given), sorted by the
     * images' dates or by upload; the basket flags add the album's basket state.
     */
    public Single<EventInfoResponse> fetchAlbum(String eventToken, boolean sortByDate, boolean imageSource, boolean albumOnly,
                                                ArrayList<String> imageIds, boolean showBasket, boolean showFriendBasket) {
        String sort = sortByDate ? "date" : "upload";
        return call(imageIds == null
                ? albumApi.getAlbumsByEventTokenNoImages(extras, token, eventToken, sort, String.valueOf(imageSource), albumOnly, showBasket, showFriendBasket)
                : albumApi.getAlbumsByEventToken(extras, token, eventToken, sort, String.valueOf(imageSource), albumOnly, showBasket, showFriendBasket, TextUtils.join(",", imageIds)));
    }

    public Single<OptionalPayloadResponse> renameAlbum(String eventToken, String name, boolean flipbookNew, boolean force) {
        return call(albumApi.updateAlbum(extras, token, eventToken, name, flipbookNew, force, false));
    }

    public Single<OptionalPayloadResponse> changeAlbumType(String eventToken, String albumType) {
        return call(albumApi.changeAlbumType(extras, token, eventToken, albumType));
    }

    public Single<OptionalPayloadResponse> deleteImages(String eventToken, List<String> imageIds, boolean useDeleter) {
        return call(albumApi.deleteImages(extras, token, eventToken, TextUtils.join(",", imageIds), useDeleter));
    }

    public Single<OptionalPayloadResponse> setCoverImage(String eventToken, String imageId) {
        return call(albumApi.setCover(extras, token, eventToken, imageId));
    }

    /** Closes the album for print with its theme, format, density, layout, direction and cover. */
    public Single<OptionalPayloadResponse> closeAlbum(String eventToken, String themeId, String formatId, String densityId, String layoutId,
                                                      boolean rtl, boolean coverEdited, boolean flipbookNew, String coverFolderId,
                                                      ArrayList<BookTreeV3.BookTreeImage> coverImages) {
        return call(albumApi.closeAlbum3(extras, token, eventToken, themeId, formatId, densityId, layoutId, direction(rtl), coverEdited,
                flipbookNew, coverFolderId, GSON.toJson(coverImages)));
    }

    /** Asks to edit a closed album again. */
    public Single<OptionalPayloadResponse> sendEditRequest(String eventToken) {
        return call(albumApi.requestEditAlbum(extras, token, eventToken));
    }

    /** The flip book of a closed album: its pages, prices and sale. */
    public Single<BookInfoResponse> fetchBookProfile(String eventToken) {
        return call(albumApi.getSmartBook(extras, token, eventToken));
    }

    /** The image's bytes as stored on the server. */
    public Single<byte[]> downloadImage(String eventToken, String imageId) {
        return call(albumApi.getImage(extras, eventToken, imageId, LupaImageLoaderSize.ORIGINAL.name().toLowerCase(Locale.ROOT), token))
                .map(ResponseBody::bytes);
    }

    /** Uploads an edited image in place of imageId (new when null); quality is the JPEG quality of imageData. */
    public Single<AlbumImageResponse> uploadImage(String eventToken, String imageId, String api, String text, String dateTaken,
                                                  int quality, ArrayList<LupaFace> faces, byte[] imageData) {
        MultipartBody.Part image = MultipartBody.Part.createFormData("image", "image.jpg", RequestBody.create(imageData, MediaType.get("image/jpeg")));
        MultipartBody.Part facesPart = MultipartBody.Part.createFormData("faces", GSON.toJson(faces != null ? faces : new ArrayList<>()));
        return call(albumApi.uploadImage(extras, token, eventToken, imageId, api, text, dateTaken, quality, image, facesPart));
    }

    // ===== editor ====================================================================================================

    /** The album's book tree and layouts; fetchAll adds the image list; from (null for the snapshots and the basket) names the screen. */
    public Single<FlipBookTreeResponse> getFlipBookTree(String eventToken, boolean fetchAll, GetFlipBookTreeFrom from) {
        return call(albumApi.getTreeLayouts3(extras, token, eventToken, fetchAll, from != null ? from.name().toLowerCase(Locale.ROOT) : null));
    }

    /**
     * Saves the book tree with the image stack and the images deleted from it. The payload is the
     * saved tree's creation time. An album in the basket refuses without force
     * (ERROR_ALBUM_IN_BASKET); the flags go with the request as they are.
     */
    public Single<CreationTimeResponse> saveBookTree(String eventToken, BookTreeV3.Tree tree, ArrayList<BookTreeV3.StackImage> stackImages,
                                                     ArrayList<BookTreeV3.StackImage> deletedImages, boolean force, Object session,
                                                     Set<String> flags) {
        Map<String, String> params = new HashMap<>(extras);
        if (flags != null && !flags.isEmpty()) {
            params.put("flags", TextUtils.join(",", flags));
        }
        String treeJson = GSON.toJson(tree);
        ArrayList<Integer> deletedIds = new ArrayList<>();
        for (BookTreeV3.StackImage image : deletedImages) {
            deletedIds.add(image.getUniqueId());
        }
        return call(albumApi.updateTree3(params, token, eventToken, force, treeJson.length(), treeJson, GSON.toJson(stackImages),
                GSON.toJson(deletedImages), TextUtils.join(",", deletedIds), !deletedIds.isEmpty()));
    }

    /** Whether the tree saved at creationTime is still the album's newest; ERROR_TREE_OUTDATED when not. */
    public Single<OptionalPayloadResponse> fetchAlbumCatalog(String eventToken, String creationTime) {
        return call(albumApi.checkDate(extras, token, eventToken, creationTime));
    }

    /** Saves the cover's images of the cover theme folder; refuses without force when the album is in the basket. */
    public Single<OptionalPayloadResponse> saveCover(String eventToken, String coverFolderId, ArrayList<BookTreeV3.BookTreeImage> images,
                                                     boolean force, String creationTime) {
        return call(albumApi.closeAlbumSaveCover(extras, token, eventToken, force, creationTime, coverFolderId, GSON.toJson(images)));
    }

    /** The cover tree of the album being edited. */
    public Single<BookTreeValidator> getAlbumCoverTree(String eventToken) {
        return call(albumApi.closeAlbumBookCovers(extras, token, eventToken));
    }

    /** A cover tree built from the theme, format, direction and layout. */
    public Single<BookTreeValidator> getCoverFormatsTree(String eventToken, String themeId, String formatId, boolean rtl, String layoutId) {
        return call(albumApi.getBookCovers(extras, token, eventToken, themeId, formatId, direction(rtl), layoutId));
    }

    /** Applies a theme; noResponse asks for the save alone, without the book's answer. */
    public Single<SmartbookResponse> changeTheme(String eventToken, String themeId, boolean flipbookNew, boolean force, boolean noResponse,
                                                 String creationTime) {
        return call(albumApi.saveTheme(extras, token, eventToken, themeId, flipbookNew, force, noResponse, creationTime));
    }

    /**
     * The themes for the album: from the editor, those of the closed album; else those of the
     * format, design (cover family), direction and layout. V3 asks for the themes, other kinds for
     * the theme categories.
     */
    public Single<CatalogResponse> requestAlbumThemes(String eventToken, String formatId, String designType, boolean rtl, String layoutId,
                                                      boolean fromEditor, ThemeApiKind kind) {
        if (fromEditor) {
            return call(kind == ThemeApiKind.V3 ? albumApi.closeAlbumThemes(extras, token, eventToken)
                    : albumApi.getAlbumThemesCategories(extras, token, eventToken));
        }
        return call(kind == ThemeApiKind.V3
                ? albumApi.getAlbumThemes3(extras, token, eventToken, formatId, designType, direction(rtl), layoutId)
                : albumApi.getAlbumThemesCategoriesByFormat(extras, token, eventToken, formatId, designType, direction(rtl), layoutId));
    }

    public Single<TextBlocksResponse> getEpilogPrologText(String eventToken, boolean epilog) {
        return call(albumApi.getEpiProTextPage(extras, token, eventToken, epilog));
    }

    /** Saves the epilog (or prolog) page; refuses without force when the album is in the basket. */
    public Single<OptionalPayloadResponse> saveTextPage(String eventToken, boolean epilog, EpilogProlog page, boolean force, String creationTime) {
        return call(albumApi.saveEpiProTextPage(extras, token, eventToken, epilog, force, creationTime, new EpilogPrologData(page).toString()));
    }

    public Single<OptionalPayloadResponse> deleteTextPage(String eventToken, boolean epilog, boolean force, String creationTime) {
        return call(albumApi.deleteEpiProTextPage(extras, token, eventToken, epilog, force, creationTime));
    }

    private static String direction(boolean rtl) {
        return rtl ? "rtl" : "ltr";
    }

    // ===== checkout ==================================================================================================

    /** The order's operation id for the flow, before a book goes to the basket. */
    public Single<OpIdResponse> fetchPrintOptions(String eventToken, FlowGoBasket.FlowKind flow) {
        return call(albumApi.prepareOrder(extras, token, eventToken, flow.protocolCode));
    }

    /** Puts the album's book in the basket as printed: format, cover and page type, paper, pages and quantity. */
    public Single<OrderResponse> createBook(String bookType, String albumType, int format, int coverType, int pageType, String paperType,
                                            int pages, int quantity, String eventToken, FlowGoBasket.FlowKind flow) {
        return call(basketApi.addBasketOrder(extras, token, eventToken, albumType, format, coverType, pageType, bookType, pages, quantity,
                "android", paperType, Build.MODEL, null, flow.protocolCode));
    }

    /** One spread's snapshot of an order, sent as JPEG. */
    public Single<OptionalPayloadResponse> uploadSpreadSnapshot(String eventToken, String orderId, String opId, FlowGoBasket.FlowKind flow,
                                                                boolean useSnapshotsCookie, int spreadIndex, SpreadSide side,
                                                                String fileName, byte[] jpeg) {
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", fileName, RequestBody.create(jpeg, MediaType.get("image/jpeg")));
        return call(albumApi.uploadSnapshots(extras, token, eventToken, orderId, opId, flow.protocolCode, useSnapshotsCookie, spreadIndex,
                side.code, fileName, file));
    }

    /** Tells the server that the order's snapshots are all sent (or that sending failed). */
    public Single<OptionalPayloadResponse> notifySnapshotsProcessed(String eventToken, String orderId, String opId, String snapshotsCookie,
                                                                    boolean useSnapshotsCookie, boolean succeeded, FlowGoBasket.FlowKind flow) {
        String status = succeeded ? "success" : "failed";
        return call(flow == FlowGoBasket.FlowKind.V3
                ? albumApi.uploadSnapshotsComplete(extras, token, eventToken, status, orderId, opId, snapshotsCookie, useSnapshotsCookie)
                : albumApi.uploadSnapshotsComplete2(extras, token, eventToken, status, orderId, opId, snapshotsCookie, useSnapshotsCookie));
    }

    /** The web checkout of the basket, at the album when eventToken is given. */
    public String buildUrl(String eventToken, boolean snapshotsCompleted, String language) {
        Uri.Builder builder = Uri.parse(server.checkoutUri).buildUpon().appendQueryParameter("token", token);
        if (!TextUtils.isEmpty(eventToken)) {
            builder.appendQueryParameter("event_token", eventToken);
        }
        builder.appendQueryParameter("snapshots", snapshotsCompleted ? "1" : "0");
        if (!TextUtils.isEmpty(language)) {
            builder.appendQueryParameter("lang", language);
        }
        return builder.build().toString();
    }

    /** The web checkout of the tiles basket. */
    public String getCheckoutUrl() {
        return Uri.parse(server.tilesCheckoutUri).buildUpon().appendQueryParameter("token", token).build().toString();
    }

    /** The web checkout of a postcard made of the album's image. */
    public String getPostcardCampaignUrl(String authToken, String eventToken, String imageId) {
        return Uri.parse(server.checkoutUri).buildUpon().appendQueryParameter("token", authToken).appendQueryParameter("event_token", eventToken)
                .appendQueryParameter("image_id", imageId).appendQueryParameter("product", "postcard").build().toString();
    }

    public Single<PromoDialogResponse> getPostcardCampaign(boolean testPayment) {
        return call(albumApi.getPostcardDialog(extras, token, testPayment));
    }

    public String getSimulatorUrl() {
        return mainPage("simulator.aspx").build().toString();
    }

    public String getPriceListHaggadotUrl() {
        return priceList("haggadah");
    }

    public String getPriceListCalendarUrl() {
        return priceList("calendar");
    }

    public String getPriceListTilesUrl() {
        return priceList("tiles");
    }

    public String getPriceListMosaicTilesUrl() {
        return priceList("mosaic");
    }

    public String getAccessibilityUrl() {
        return mainPage("accessibility.aspx").build().toString();
    }

    private String priceList(String product) {
        return mainPage("pricelist.aspx").appendQueryParameter("product", product).build().toString();
    }

    private Uri.Builder mainPage(String page) {
        return Uri.parse(root(server.getDomainUri(ServerApiDomain.MAIN)) + "/" + page).buildUpon();
    }

    // ===== images ====================================================================================================

    /** An album image's address in the size asked for; variant names an edited version, or null. */
    public String getImageUrl(String eventToken, String imageId, String variant, LupaImageLoaderSize size) {
        Uri.Builder builder = Uri.parse(root(server.getDomainUri(ServerApiDomain.IMG)) + "/img.aspx").buildUpon()
                .appendQueryParameter("event_token", eventToken).appendQueryParameter("picture", imageId)
                .appendQueryParameter("type", size.name().toLowerCase(Locale.ROOT));
        if (variant != null) {
            builder.appendQueryParameter("variant", variant);
        }
        return builder.appendQueryParameter("token", token).build().toString();
    }

    /** An album background's address. */
    public String getBackgroundUrl(String backgroundId, String albumToken, LupaImageLoaderSize size) {
        return Uri.parse(root(server.getDomainUri(ServerApiDomain.BACKGROUND)) + "/Resources/background.aspx").buildUpon()
                .appendQueryParameter("album_token", albumToken).appendQueryParameter("picture", backgroundId)
                .appendQueryParameter("size", size.name().toLowerCase(Locale.ROOT)).appendQueryParameter("action", "view")
                .appendQueryParameter("token", token).build().toString();
    }

    /** A design tile image's address by its path on the tiles server. */
    public String getGalleryImageUrl(String path) {
        return root(server.tilesUri) + "/images/" + path;
    }

    /** A design tiles category's image. */
    public String getImageUrlForPath(String categoryId) {
        return root(server.tilesUri) + "/images/categories/" + categoryId;
    }

    /** The bitmap at url. */
    public Single<Bitmap> loadBitmap(String url) {
        return call(albumApi.getByUrl(url)).map(body -> {
            try (ResponseBody responseBody = body) {
                Bitmap bitmap = BitmapFactory.decodeStream(responseBody.byteStream());
                if (bitmap == null) {
                    throw new IOException("not an image: " + url);
                }
                return bitmap;
            }
        });
    }

    private static String root(String uri) {
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    // ===== sharing ===================================================================================================

    /** The album's invitation link; personal links need the admin's approval. */
    public Single<StringResponse> requestInviteLink(String eventToken, boolean personal) {
        return call(albumApi.friendInvite(extras, token, eventToken, linkType(personal)));
    }

    /** Joins the album a share link's token names (or asks to, for a private link). */
    public Single<EventLinkResponse> resolveShareToken(String sharedToken) {
        return call(albumApi.friendRequest(extras, token, sharedToken));
    }

    public Single<OptionalPayloadResponse> setEventShareType(String eventToken, boolean privateType) {
        return call(albumApi.friendChange(extras, token, eventToken, linkType(privateType)));
    }

    private static String linkType(boolean privateLink) {
        return privateLink ? "private" : "public";
    }

    // ===== products ==================================================================================================

    /** The product cards of the start screen; the app shows every kind of card. */
    public Single<CardsResponse> getCarouselCards() {
        return call(albumApi.getCarousel(extras, token, true, true, true, true));
    }

    public Single<BannerResponse> getPresentDialogData() {
        return call(albumApi.getPresent(extras, token));
    }

    // ===== tiles =====================================================================================================

    public Single<ProductConfigResponse> getProductConfig() {
        return call(lupaApi.fetchSettings(extras, token));
    }

    public Single<DesignTilesResponse> fetchTilesState() {
        return call(lupaApi.fetchDesignTiles(extras, token));
    }

    /** A new tiles project; its guid names the uploads and the basket entry. */
    public Single<ProjectGuidResponse> requestTilesGuid() {
        return call(lupaApi.fetchProjectGuid(extras, token));
    }

    /** One tile's JPEG; the payload is the stored image's id. */
    public Single<StringValueResponse> uploadTileImage(String guid, byte[] jpeg) {
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", "tile.jpg", RequestBody.create(jpeg, MediaType.get("image/jpeg")));
        return call(lupaApi.uploadFile(extras, token, guid, file));
    }

    public Single<OptionalPayloadResponse> addTilesToBasket(String guid, ArrayList<TileDesign> tiles) {
        return call(lupaApi.addToBasket(extras, token, guid, GSON.toJson(tiles)));
    }

    // ===== calendar ==================================================================================================

    /** The calendar formats the app offers. */
    public Single<SettingsResponse> getCalendarFormats() {
        return call(groupaApi.getSettings(extras, token));
    }

    public Single<SkinsResponse> getCalendarSkins(String format) {
        return call(groupaApi.getSkins(extras, token, format));
    }

    /** The months a new calendar may start at. */
    public Single<CalendarDateResponse> calendarDateRequest() {
        return call(groupaApi.getCurrentDate(extras, token));
    }

    /** The places whose sabbath hours a calendar can show. */
    public Single<SabbathZonesResponse> sabbathZonesRequest() {
        return call(groupaApi.getPlacesUnverified(extras, token));
    }

    /** A new calendar of the format and skin; sabbath hours of the place when hebrewHours is set. */
    public Single<CreateCalendarResponse> createCalendarRequest(String format, int skin, String name, int year, int startMonth,
                                                                boolean hebrewHours, String hebrewHourPlace) {
        return call(groupaApi.createCalendar(extras, token, format, skin, name, year, startMonth, true, hebrewHours, hebrewHourPlace,
                CALENDAR_VERSION));
    }

    /** Sends the calendar's tree (JSON); the answer names the images still to send. */
    public Single<UploadTreeResponse> fetchCalendarPhoto(String treeJson) {
        return call(groupaApi.uploadTree(extras, token, treeJson));
    }

    public Single<OptionalPayloadResponse> uploadCalendarImage(String calendarToken, String imageUuid, byte[] jpeg) {
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", imageUuid, RequestBody.create(jpeg, MediaType.get("image/jpeg")));
        return call(groupaApi.uploadPictures(extras, token, calendarToken, file));
    }

    /** Renders one page of the calendar; the answer gives the page image's address. */
    public Single<RenderPageResponse> fetchCalendarDay(String calendarToken, int pageIndex) {
        return call(groupaApi.renderCalendarPage(extras, token, calendarToken, pageIndex));
    }

    public Single<CalendarPagesResponse> getCalendarPages(String calendarToken) {
        return call(groupaApi.getCalendarPreview(extras, token, calendarToken));
    }

    /** Puts the calendar in the basket. */
    public Single<OptionalPayloadResponse> fetchCalendarLayout(String calendarToken) {
        return call(groupaApi.addToBasket(extras, token, calendarToken));
    }

    public Single<PersonalDatesResponse> getPersonalDates() {
        return call(groupaApi.getDateList(extras, token));
    }

    /** Removes a personal date; the answer is the dates left. */
    public Single<PersonalDatesResponse> deleteWelsaVio(String dateId) {
        return call(groupaApi.deleteDate(extras, token, dateId));
    }

    /** Adds a personal date (or changes the one dateId names), with its picture when jpeg is given. */
    public Single<OptionalPayloadResponse> submitWelsaVio(int month, int day, String text, String dateId, byte[] jpeg) {
        if (jpeg == null) {
            return call(groupaApi.addDate(extras, token, month, day, text, dateId));
        }
        MultipartBody.Part image = MultipartBody.Part.createFormData("image", "date.jpg", RequestBody.create(jpeg, MediaType.get("image/jpeg")));
        return call(groupaApi.updateDate(extras, token, month, day, text, dateId, image));
    }

    // ===== parsing ===================================================================================================

    private static final String[] ISO_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
    };

    /** An ISO 8601 time; one without a zone is UTC. Null for null, empty or unreadable text. */
    public static Date parseIsoDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        for (String pattern : ISO_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    /**
     * An RFC 3339 time as other services write it (e.g. Google Photos' "2014-10-02T15:01:23.045123456Z"):
     * parseIsoDate, or, when that fails, with the fraction cut to milliseconds. Null (logged under
     * tag) when neither reads it.
     */
    public static Date parseDateWithFallback(String text, String tag) {
        Date date = parseIsoDate(text);
        if (date == null && text != null) {
            date = parseIsoDate(text.replaceFirst("(\\.\\d{3})\\d+", "$1"));
        }
        if (date == null) {
            Log.w(TAG, "parseDateWithFallback[" + tag + "]: unreadable - " + text);
        }
        return date;
    }

    /** The license's version, template and links; EMPTY when there is no license. */
    public static LicenseInfo parseLicense(LicenseResponse2.LicenseTemplate license, String tag) {
        if (license == null) {
            Log.w(TAG, "parseLicense[" + tag + "]: no license");
            return LicenseInfo.EMPTY;
        }
        LicenseResponse2.LicensePlaceholders placeholders = license.getPlaceholders();
        return new LicenseInfo(license.getVersion(), license.getTemplate(),
                placeholders != null ? licenseItem(placeholders.getTerms()) : null,
                placeholders != null ? licenseItem(placeholders.getPrivacy()) : null);
    }

    private static LicenseInfo.Item licenseItem(LicenseResponse2.LicensePlaceholders.TermsLink link) {
        return link != null ? new LicenseInfo.Item(link.getUrl(), link.getLabel()) : null;
    }

    /**
     * A stories group's settings; a missing group, or one lacking the token or group id asked for,
     * gives disabled empty settings.
     */
    public static PeltedorParam parsePeltedorConfig(AppConfigResponse.PeltedorGroupConfig config, boolean requireToken, boolean requireGroupId, String tag) {
        if (config == null) {
            return new PeltedorParam();
        }
        PeltedorParam param = new PeltedorParam(Boolean.TRUE.equals(config.getEnabled()), config.getToken(), config.getGroup(), config.getStory());
        if (!param.isValid(requireToken, requireGroupId)) {
            Log.w(TAG, "parsePeltedorConfig[" + tag + "]: invalid - " + param);
            return new PeltedorParam();
        }
        return param;
    }

    /**
     * The API domains the app config names (main, img, background); each domain is a host,
     * reached over http when its http flag is set, else https. EMPTY when none is named.
     */
    public static ServerInfo parseApiDomains(ArrayList<AppConfigResponse.DomainInfo> domains) {
        ServerInfo info = ServerInfo.EMPTY;
        if (domains == null) {
            return info;
        }
        for (AppConfigResponse.DomainInfo domain : domains) {
            for (ServerApiDomain kind : ServerApiDomain.values()) {
                if (kind.code.equals(domain.getName()) && !TextUtils.isEmpty(domain.getDomain())) {
                    info = info.withDomainUri(kind, (domain.isHttp() ? "http://" : "https://") + domain.getDomain());
                }
            }
        }
        return info.equals(ServerInfo.EMPTY) ? info : info.withCode("remote");
    }

    /** What an anonymous user may do; DEFAULT where the config says nothing. */
    public static AnonymousRole parseAnonymousRole(AppConfigResponse.SignupRequirement requirement) {
        if (requirement == null) {
            return AnonymousRole.DEFAULT;
        }
        AnonymousRole.RequireSignupFor requireSignupFor = AnonymousRole.DEFAULT.requireSignupFor;
        if (requirement.getRequireSignupFor() != null) {
            requireSignupFor = requireSignupFor.withCreateAlbumBtnNext(requirement.getRequireSignupFor().isCreateAlbumBtnNext());
        }
        return AnonymousRole.DEFAULT.withBlockOldIfNoAlbum(requirement.isBlockOldWithoutAlbum()).withRequireSignupFor(requireSignupFor);
    }

    /**
     * A character filter's restriction text (CodePointSets.Restriction): the config's own text when
     * it sends one, else the characters of its languages (each language's special code points and
     * its ranges, given as start and end pairs). "" when neither gives any.
     */
    public static String parseCharFilter(ArrayList<LanguageRanges> languages, String charFilter, String tag) {
        if (!TextUtils.isEmpty(charFilter)) {
            if (CodePointSets.Restriction.parse(charFilter) != null) {
                return charFilter;
            }
            Log.w(TAG, "parseCharFilter[" + tag + "]: unreadable - " + charFilter);
        }
        ArrayList<CodePointSets.CodePointRange> ranges = new ArrayList<>();
        if (languages != null) {
            for (LanguageRanges language : languages) {
                for (int special : language.getSpecials()) {
                    ranges.add(CodePointSets.CodePointRange.of(special, special));
                }
                for (Range range : language.getRanges()) {
                    ArrayList<Integer> offsets = range.getOffsets();
                    for (int i = 0; i + 1 < offsets.size(); i += 2) {
                        ranges.add(CodePointSets.CodePointRange.of(offsets.get(i), offsets.get(i + 1)));
                    }
                }
            }
        }
        return ranges.isEmpty() ? "" : CodePointSets.Restriction.format(CodePointSets.Restriction.of(CodePointSets.CodePointSet.of(ranges), null));
    }
}
