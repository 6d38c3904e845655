/*
 * Shows one advertisement image and returns to the main screen when the user taps close or presses
 * back. When the view is created, it starts a request through the base class's wrapRequest. On
 * success, the URL from the response payload is loaded into the image view through the product
 * card image cache's loader. The pending request is held in advertRequest so that destroying the
 * view can dispose it, and the handle is cleared when the request finishes or is stopped.
 */
package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

import il.co.eltevik.protocol.groupa.ScreenImageResponse;
import imagecache.ImageCacheManager;

/**
 * Fragment to display advertisement images.
 */

public class AdvertFragment extends BaseFragment {

    /**
     * Handle of the running advert request, or null when none is pending; it is set in
     * startAdvertRequest and cleared by doFinally or stopAdvertRequest.
     */
    public io.reactivex.rxjava3.disposables.Disposable advertRequest;

    /**
     * Runs as the success callback and reads getView() directly, so it needs the view to exist;
     * onDestroyView disposes the request before the view goes away, which keeps a late response
     * from reaching here.
     */
    public final void showAdvert(ScreenImageResponse advert) {
        View mainView = getView();

        ImageCacheManager manager = getMainActivity().getAppServices().getProductCardCache();
        final String url = advert.getPayload().getUrl();
        final NetworkImageView img = mainView.findViewById(LupaGroupResourceIds.advertImage);
        img.setImageUrl(url, manager.getImageLoader());
    }

    public final void startAdvertRequest() {
        Loggy.debug("AdvertFragment", "startAdvertRequest");
        // doFinally runs after success, error or disposal, so the handle never points at a
        // finished request and a later stopAdvertRequest has nothing to dispose.
        advertRequest = wrapRequest(
                true,
                ErrorUIType.UI,
                RequestType.SEND_DATA,
                getApp().getProtocol().createAdvertRequest(),
                null,
                null
        ).doOnSuccess(this::showAdvert)
                .doFinally(() -> advertRequest = null)
                .subscribe();
    }

    /**
     * Does nothing when no request is pending; otherwise disposing it stops showAdvert from
     * running for a response that arrives later.
     */
    public final void stopAdvertRequest() {
        Loggy.debug("AdvertFragment", "stopAdvertRequest");
        if (advertRequest != null) {
            advertRequest.dispose();
            advertRequest = null;
        }
    }

    /**
     * Back always leads to the main screen and reports the press as handled.
     */
    @Override
    public boolean onBackPressed2() {
        getScreenManager().showMainScreen(true);
        return true;
    }

    @Override
    public void onViewReady() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StyleIds.fragmentAdvert, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stops the request before the base class tears down the view, because showAdvert looks up
        // the image view in it.
        stopAdvertRequest();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics2().trackScreen("Advert");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(LupaGroupResourceIds.advertClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getScreenManager().showMainScreen(true);
            }
        });

        // A new request starts each time a view is created, after the close button has its
        // handler.
        startAdvertRequest();

    }
}
