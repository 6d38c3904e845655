/*
 * Lets the user pick a book direction from a set of direction configurations and hands the choice
 * to the screen manager as params carrying an RTL flag. On first creation the configurations come
 * from the arguments; otherwise onResume fetches them over the network and converts each server
 * entry into a BookConfDirection. Binding fills a button bar and a preview, and each button tap
 * stores the chosen id in selectedId and refreshes the title, description and preview. onPause
 * cancels any pending request and clears the preview, and every onResume binds or fetches again.
 */
package album.cover;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.book_configurator.BookConfDirection;
import il.co.eltevik.protocol.groupa.LupaBookDirection;
import il.co.eltevik.protocol.groupa.ProductCatalogResponse;
import il.co.eltevik.view.ButtonBarView;
import il.co.eltevik.view.LineIndicatorView;
import il.co.eltevik.view.MediaImageView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

public class BookDirectionsFragment extends BaseFragment {

    private static final String ARGS_PARAMS = "ARG_PARAMS";

    private static final String SAVE_BOOK_DIRECTION = "SAVE_BOOK_DIRECTION";

    private static final String ARG_CONF_DIRECTION = "ARG_CONF_DIRECTION";

    /**
     * Null until it is taken from the arguments or filled by a successful request. It is not kept
     * in saved state, so after recreation it is null and onResume fetches it again.
     */
    public ArrayList<BookConfDirection> directions;
    /**
     * Id of the chosen direction, matched against BookConfDirection ids; null means nothing has
     * been picked yet, and onMenuItemEnabled then disables Next.
     */
    public String selectedId = null;

    /**
     * Subscription of the in-flight fetch, set while a request is running so that cancelRequest
     * can dispose of it.
     */
    public Disposable pendingRequest;

    public void putArguments(AlbumProcessParams params, ArrayList<BookConfDirection> directions) {
        Bundle args = new Bundle();

        args.putSerializable(ARGS_PARAMS, params);
        args.putSerializable(ARG_CONF_DIRECTION, directions);

        setArguments(args);
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.next);
    }

    @Override
    public void onNextClick() {
        // With no view the click is ignored.
        if (getView() == null) {
            return;
        }

        boolean rtl;
        // TextUtils.equals accepts a null selectedId; null matches neither constant and lands in
        // the fallback branch.
        if (TextUtils.equals(selectedId, BookConfDirection.DIRECTION_RTL)) {
            rtl = true;
        } else if (TextUtils.equals(selectedId, BookConfDirection.DIRECTION_LTR)) {
            rtl = false;
        } else {
            Loggy.error("BookDirections2", "Unknown direction: " + selectedId);
            // Unknown directions fall back to right-to-left
            rtl = true;
        }

        AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable(ARGS_PARAMS);

        getScreenManager().onBookDirectionSelected(params.withRtl(rtl));
    }

    @Override
    public void onNextDisabledClick() {
        showWarning(getString(StringIds.select_album_direction));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_book_directions, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation only the selected id is restored; directions stays null, so onResume
        // requests it again.
        if (savedInstanceState != null) {
            this.selectedId = savedInstanceState.getString(SAVE_BOOK_DIRECTION);

            return;
        }

        this.directions = (ArrayList<BookConfDirection>) getArguments().getSerializable(ARG_CONF_DIRECTION);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.screen_title_book_direction));
    }

    @Override
    public void onPause() {
        super.onPause();

        cancelRequest();

        stopPreview();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so returning to the screen rebinds the stored list, and a
        // fetch that onPause cancelled is started over.
        if (directions != null) {
            bindDirections();
        } else {
            requestDirections();
        }

        getApp().getAnalytics().trackScreen("Album Directions");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVE_BOOK_DIRECTION, this.selectedId);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable(ARGS_PARAMS);

        // The indicator has one step per character of the description string, and the current step
        // is the index of the first "R". For a description such as "ARXX" this gives four steps
        // with the second one current; a string with no "R" gives -1.
        String indicatorDesc = params.getIndicatorDesc();
        LineIndicatorView lineIndicatorView = (LineIndicatorView) v.findViewById(IdRes.book_direction_indicator);

        lineIndicatorView.setPageCount(indicatorDesc.length());
        lineIndicatorView.setProgress(indicatorDesc.indexOf("R"));
    }

    private void stopPreview() {
        // Clears the preview's adapter on pause; bindDirections sets the media again on the next
        // resume.
        final View contentView = getView();
        if (contentView != null) {
            MediaImageView preview = (MediaImageView) contentView.findViewById(IdRes.book_direction_preview);
            preview.clearAdapter();
        }
    }

    /**
     * Assumes directions holds at least one entry, because the first entry seeds the preview. The
     * listener is set anew on each call, and setCurrentSelectedId restores the highlighted button
     * from selectedId after recreation or rebinding.
     */
    public final void bindDirections() {
        final View contentView = getView();
        if (contentView != null) {
            final MediaImageView preview = (MediaImageView) contentView.findViewById(IdRes.book_direction_preview);
            preview.setMedia(directions.get(0).getMedia(), getMainActivity().getAppServices().getCoverCache(),
                    getMainActivity().isRtl());

            final ButtonBarView buttonBar = (ButtonBarView) contentView.findViewById(IdRes.book_direction_buttons);

            ArrayList<ButtonBarView.ButtonItem> buttonItems = new ArrayList<>();

            for (BookConfDirection conf : directions) {
                buttonItems.add(buttonBar.new ButtonItem(conf.getId(), conf.getButtonTitle()));
            }

            buttonBar.setItems(buttonItems);
            buttonBar.setListener(new ButtonBarView.SelectionListener() {
                @Override
                public void onSelected(String buttonId) {
                    BookDirectionsFragment.this.selectedId = buttonId;
                    refreshSelection();
                }
            });

            buttonBar.setCurrentSelectedId(selectedId);

            updateSelectedLabels();
        }
    }

    public final void updateSelectedLabels() {
        final View v = getView();
        if (v != null) {
            MediaImageView preview = (MediaImageView) v.findViewById(IdRes.book_direction_preview);
            TextView titleText = (TextView) v.findViewById(IdRes.book_direction_title);
            TextView descText = (TextView) v.findViewById(IdRes.book_direction_description);

            titleText.setVisibility(View.VISIBLE);
            descText.setVisibility(View.VISIBLE);

            // With no selection, the first direction's texts and media are shown as a default. A
            // selectedId that matches no entry leaves the labels unchanged and skips the menu
            // refresh.
            BookConfDirection selectedDir = null;

            if (selectedId != null) {
                for (BookConfDirection conf : directions) {
                    if (TextUtils.equals(selectedId, conf.getId())) {
                        selectedDir = conf;
                        break;
                    }
                }
            } else {
                selectedDir = directions.get(0);
            }

            if (selectedDir != null) {
                titleText.setText(selectedDir.getTitle());
                descText.setText(selectedDir.getDescription());
                preview.setMedia(selectedDir.getMedia(), getMainActivity().getAppServices().getCoverCache(),
                        getMainActivity().isRtl());
                // Refreshes the menu so that the enabled state of Next follows selectedId, as
                // onMenuItemEnabled decides.
                refreshOptionsMenu();
            }
        }
    }

    private void refreshSelection() {
        updateSelectedLabels();
    }

    @Override
    public void onMenuItemEnabled(MenuItem menuItem) {
        menuItem.setEnabled(selectedId != null);
    }

    public final void requestDirections() {
        Loggy.debug("BookDirections2", "startBookFormatsRequest()");

        // Any earlier request is cancelled first, so pendingRequest holds at most one
        // subscription.
        cancelRequest();

        final AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable(ARGS_PARAMS);

        pendingRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA,
                getApp().getProtocol().fetchAlbumStats(params.getEventToken()), null, null)
                .doOnSuccess(response -> {
                    final ProductCatalogResponse.FormatsData formatsData = response.getPayload();

                    ArrayList<LupaBookDirection> lupaBookDirections = formatsData.getBookDirections();
                    // A missing or empty list in the response keeps whatever directions were
                    // already held, and the screen is rebound only when some list is present.
                    if (lupaBookDirections != null && !lupaBookDirections.isEmpty()) {
                        BookDirectionsFragment.this.directions = new ArrayList<>();

                        for (LupaBookDirection lupaDir : lupaBookDirections) {
                            directions.add(new BookConfDirection(lupaDir));
                        }
                    }

                    if (directions != null && !directions.isEmpty()) {
                        bindDirections();
                    }
                })
                .doFinally(() -> {
                    pendingRequest = null;
                    hideLoader2();
                })
                .subscribe();
    }

    public final void cancelRequest() {
        if (pendingRequest != null) {
            // Disposing stops a late response from binding views after the fragment has paused.
            // Clearing the field makes a second call do nothing.
            pendingRequest.dispose();
            pendingRequest = null;

            hideLoader2();
        }
    }

}
