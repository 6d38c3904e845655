/*
 * Shows a horizontal carousel of product cards loaded from the server, keeps a row of radio-button
 * dots in step with the selected page, and routes a tapped card to a product, calendar, tiles or
 * web page screen. Arguments written by setChooserArguments are read in onCreate. onResume starts
 * up to three requests (present-dialog data, carousel cards, album status), and onPause disposes
 * all of them, so each request runs only while the fragment is resumed. carouselPosition is the
 * shared selected page: it is saved across recreation and reused when the cards arrive again. The
 * present-dialog result feeds canPresent and onPresentClick through the options menu, and a true
 * album status opens the album on the start screen.
 */
package app.product;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.tmall.ultraviewpager.UltraViewPager;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.ScreenManager;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.lupagroupa.album.PresentDialogData;
import il.co.eltevik.protocol.groupa.CardsResponse;

import imagecache.ImageCacheManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;

import reactive.Single;

import transformer.CarouselTransformer;

/**
 * Acts as its own pager listener and card-click listener, so swipes land in onPageSelected and
 * taps on cards land in onProductClick.
 */
public class ChooseProductFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ProductCarouselAdapter.OnProductClickListener {
    /**
     * Each Disposable field holds its in-flight request and is set back to null in doFinally and
     * by the matching cancel method.
     */
    public Disposable presentDialogRequest;
    public Disposable carouselRequest;

    /**
     * Gates app-open tracking, the basket, the album check and the flag handed to openProduct as
     * !isStartScreen.
     */
    public boolean isStartScreen;
    /**
     * Card id to select when the carousel loads; an empty or null value falls back to the server's
     * initial card, and selectCard overwrites it.
     */
    public String initialCardId;

    public PresentDialogData presentDialogData = null;
    /**
     * -1 means no page chosen yet, so the next carousel load picks the initial card instead of
     * restoring a page.
     */
    public int carouselPosition = -1;
    public Disposable hasAlbumRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced here, so setChooserArguments has to be called before the
        // fragment is created.
        isStartScreen = getArguments().getBoolean("ARG_IS_START_SCREEN");
        initialCardId = getArguments().getString("ARG_INITIAL_CARD_ID");

        // Restores the page from before recreation; the carousel load later checks it against the
        // new card count.
        if (savedInstanceState != null) {
            carouselPosition = savedInstanceState.getInt("SAVE_CAROUSEL_POSITION");
        }
        if (this.isStartScreen) {
            getApp().getAnalytics().trackAppOpen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.chooseProductFragment, container, savedInstanceState);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.chooseProductTitle));
    }

    @Override
    public void onPause() {
        cancelPresentDialogRequest();
        cancelHasAlbumRequest();
        cancelCarouselRequest();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Choose Product");

        // Present data is fetched only when both the present feature and its anonymous icon
        // setting are enabled; otherwise presentDialogData keeps its last value.
        if (canShowPresentDialog()) {
            requestPresentDialogData();
        }

        UltraViewPager pager = getView().findViewById(ViewIds.carouselPager);

        // A pager that already has an adapter got its cards on an earlier resume, so cards are
        // fetched only while it has none, including after onPause disposed an unfinished request.
        if (pager.getAdapter() == null) {
            requestCarousel();
        }

        // The album check runs only for the start screen and only when the album feature is
        // enabled.
        if (this.isStartScreen && getApp().getSettings().hasAlbumFeature.resolveEnabled()) {
            checkHasAlbum();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SAVE_CAROUSEL_POSITION", carouselPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UltraViewPager pager = view.findViewById(ViewIds.carouselPager);
        // Pages take 0.75 of the pager's width, so neighbouring cards show at the edges.
        pager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        pager.setMultiScreen(.75f);
        pager.setPageTransformer(false, new CarouselTransformer());
        pager.setOnPageChangeListener(this);

        RadioGroup indicatorGroup = view.findViewById(ViewIds.indicatorGroup);
        // Tapping a dot moves the pager to the dot's index among the group's children.
        indicatorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View view = getView();
                RadioGroup indicatorGroup = view.findViewById(ViewIds.indicatorGroup);
                int index = indicatorGroup.indexOfChild(indicatorGroup.findViewById(checkedId));

                UltraViewPager pager = view.findViewById(ViewIds.carouselPager);
                // because of circular dependency, temporary block notifications from the pager
                pager.setOnPageChangeListener(null);
                pager.setCurrentItem(index, true);
                // The listener is put back right after the move, so later swipes keep updating
                // carouselPosition and the dots.
                pager.setOnPageChangeListener(ChooseProductFragment.this);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Records the page and checks the dot with the same index; position is a page index, so when
     * the adapter is reversed the dots follow page order, not the order of the items list.
     */
    @Override
    public void onPageSelected(int position) {
        this.carouselPosition = position;

        RadioGroup indicatorGroup = getView().findViewById(ViewIds.indicatorGroup);
        ((RadioButton) indicatorGroup.getChildAt(position)).setChecked(true);
        Loggy.debug("ChooseProductFragment", "selected " + position);
    }

    @Override
    public boolean canShowBasket() {
        return isStartScreen;
    }

    @Override
    public boolean canPresent() {
        // True only after a successful present-data response; error handlers and unsuccessful
        // responses reset the data to null.
        return this.presentDialogData != null;
    }

    @Override
    public void onPresentClick() {
        getApp().getAnalytics().trackPresentClick();
        // Only analytics are tracked when no present data has been loaded.
        if (this.presentDialogData != null) {
            getScreenManager().showPresentDialog(this.presentDialogData);
        }
    }

    private boolean canShowPresentDialog() {
        return getApp().getSettings().presentFeature.resolveEnabled() && getApp().getSettings().presentIconForAnonymous.resolveEnabled();
    }

    /**
     * Both error handlers and the success handler set or clear presentDialogData and then call
     * refreshOptionsMenu, so the menu follows each outcome.
     */
    private void requestPresentDialogData() {
        Loggy.debug("ChooseProductFragment", "startPresentDialogDataRequest()");
        cancelPresentDialogRequest();

        this.presentDialogRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().getPresentDialogData(),
                (serverError)->{
                    this.presentDialogData = null;
                    refreshOptionsMenu();
                    return Single.empty();
                },
                (error)->{
                    this.presentDialogData = null;
                    refreshOptionsMenu();
                    return Single.empty();
                })
                .doOnSuccess(response -> {
                    if (response.isSuccess()) {
                        this.presentDialogData = new PresentDialogData(response.getPayload());
                    } else {
                        this.presentDialogData = null;
                    }
                    refreshOptionsMenu();
                })
                .doFinally(() -> this.presentDialogRequest = null)
                .subscribe();
    }

    private void cancelPresentDialogRequest() {
        if (this.presentDialogRequest != null) {
            this.presentDialogRequest.dispose();
            this.presentDialogRequest = null;
        }
    }

    /**
     * onCreate, onProductClick and the carousel filter read these three keys from the arguments
     * bundle.
     */
    public void setChooserArguments(boolean isStartScreen, String initialCardId, boolean fromShareImages) {
        Bundle args = new Bundle();
        args.putBoolean("ARG_IS_START_SCREEN", isStartScreen);
        args.putString("ARG_INITIAL_CARD_ID", initialCardId);
        args.putBoolean("ARG_FROM_SHARE_IMAGES", fromShareImages);
        setArguments(args);
    }

    /**
     * Moves the carousel to the card whose category matches the given id and returns whether it
     * did. The id is stored first, so if the view or adapter is not ready yet the next carousel
     * load still selects it. False also means that no card has that category.
     */
    public boolean selectCard(String initialCardId, boolean smoothScroll) {
        this.initialCardId = initialCardId;

        View view = getView();
        if (view == null) {
            return false;
        }

        int index;
        UltraViewPager pager = view.findViewById(ViewIds.carouselPager);

        // if it was created successfully:
        ProductCarouselAdapter adapter = (ProductCarouselAdapter) pager.getAdapter();
        if (adapter == null) {
          return false;
        }
        index = adapter.indexOfCategory(initialCardId);

        if (index < 0) {
            return false;
        }

        // if it's reversed,
        if (adapter.isReversed()) {
            // With 5 cards, item index 1 maps to page 5 - 1 - 1 = 3.
            index = adapter.getCount() - 1 - index;
        }

        pager.setCurrentItem(index, smoothScroll);
        // Called directly so carouselPosition and the dots update even when the pager reports no
        // change, as when the page is already current.
        onPageSelected(index);
        return true;
    }

    // carousel part

    public final void requestCarousel() {
        // Replaces any running carousel request; the null error handlers leave error handling to
        // wrapRequest.
        cancelCarouselRequest();

        this.carouselRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().getCarouselCards(), null, null)
                .doOnSuccess((response) -> {
                    // A null card list is treated as empty, which is reported as a data error; the
                    // pager is left without an adapter, so the next onResume fetches again.
                    ArrayList<CardsResponse.CardItem> cards = Optional.ofNullable(response.getPayload().getCards()).orElseGet(ArrayList::new);
                    if (cards.isEmpty()) {
                        Loggy.debug("ChooseProductFragment", "startCarouselRequest: no cards");
                        reportError(ErrorUIType.UI, RequestType.GET_DATA, response, null, null);
                        return;
                    }

                    View view = getView();
                    // The response can arrive after the view is destroyed, in which case nothing
                    // is built.
                    if (view == null) {
                        return;
                    }

                    ImageCacheManager imageGetter = getMainActivity().getAppServices().getProductCardCache();
                    // The right-to-left flag becomes the adapter's reversed flag, so in RTL
                    // layouts the first card sits on the last page.
                    ProductCarouselAdapter adapter = new ProductCarouselAdapter(getMainActivity().isRtl(), imageGetter, ChooseProductFragment.this);
                    boolean fromShareImages = getArguments().getBoolean("ARG_FROM_SHARE_IMAGES");

                    UltraViewPager pager = view.findViewById(ViewIds.carouselPager);
                    // The adapter is attached before its items are set, and pager.refresh() below
                    // makes the pager pick them up.
                    pager.setAdapter(adapter);

                    // When the screen was opened from shared images, only bundled cards are kept;
                    // each remaining item becomes a ProductCard with a normalised category.
                    adapter.setItems(response.getPayload().getCards().stream()
                                .filter(card -> {
                                    if(fromShareImages){
                                        return card.isBundledCard();
                                    }else{
                                        return true;
                                    }
                                })
                                .map(ProductCard::new)
                                .collect(Collectors.toCollection(ArrayList::new)));
                    pager.refresh();

                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    RadioGroup indicatorGroup = view.findViewById(ViewIds.indicatorGroup);
                    // Old dots are cleared and one dot is inflated per page, so dot i matches page
                    // i.
                    indicatorGroup.removeAllViews();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        inflater.inflate(
                                LayoutIds.indicatorDot,
                                indicatorGroup,
                                true);
                    }

                    // The share-images filter can remove every card even when the server sent
                    // some; that case is reported like an empty list.
                    if (adapter.getCount() == 0) {
                        Loggy.debug("ChooseProductFragment", "startCarouselRequest: no cards");
                        reportError(ErrorUIType.UI, RequestType.GET_DATA, response, null, null);
                        return;
                    }

                    // A saved page past the new card count is dropped: a saved 4 with 3 cards
                    // becomes -1, and the initial card is chosen instead.
                    if (carouselPosition >= adapter.getCount()) {
                        carouselPosition = -1;
                    }

                    if (carouselPosition == -1) {
                        // An initialCardId from the arguments or from selectCard wins over the
                        // server's initial card, and an unknown id falls back to the first card.
                        String categoryId = !TextUtils.isEmpty(initialCardId) ? initialCardId : response.getPayload().getInitialCard();
                        int pos = adapter.indexOfCategory(categoryId);

                        if (pos < 0) {
                            pos = 0;
                        }
                        // In a reversed list of 4 cards, item 0 maps to page 4 - 1 - 0 = 3.
                        if (adapter.isReversed()) {
                            carouselPosition = adapter.getCount() - 1 - pos;
                        } else {
                            carouselPosition = pos;
                        }
                    }
                    pager.setCurrentItem(carouselPosition, true);
                    // Called directly so the dots are checked even when the pager's current page
                    // does not change.
                    onPageSelected(carouselPosition);
                })
                .doFinally(() -> this.carouselRequest = null)
                .subscribe();
    }

    public final void cancelCarouselRequest() {
        if (this.carouselRequest != null) {
            this.carouselRequest.dispose();
            this.carouselRequest = null;

            hideLoader2();
        }
    }

    public final void checkHasAlbum() {
        cancelHasAlbumRequest();

        // A one-element array lets the lambdas write the result, because captured locals must be
        // effectively final; it stays false on any error.
        final boolean[] hasAlbum = {false};
        // Errors are only logged: both handlers write a debug line and return an empty result
        // without touching hasAlbum.
        hasAlbumRequest = wrapRequest(false, ErrorUIType.LOG, RequestType.GET_DATA, getApp().getProtocol().fetchUploadStatus(),
                (response) -> {
                    Loggy.debug("ChooseProductFragment", "startCheckHasAlbumRequest.srverr: err: " + response.getErrorMessage());
                    return Single.empty();
                },
                (err) -> {
                    Loggy.debugThrowable("ChooseProductFragment","startCheckHasAlbumRequest.neterr: ", err);
                    return Single.empty();
                })
                .doOnSuccess((res) -> {
                    Loggy.debug("ChooseProductFragment","startCheckHasAlbumRequest.ok: " + res.getPayload());
                    hasAlbum[0] = res.getPayload();
                })
                .doFinally(() -> {
                    hasAlbumRequest = null;
                    if (hasAlbum[0]) {
                        openAlbumIfStarted();
                    }
                })
                .subscribe();
    }

    public final void cancelHasAlbumRequest() {
        if (this.hasAlbumRequest != null) {
            // The field is cleared before dispose, so a doFinally that runs during dispose already
            // sees null.
            Disposable hasAlbumTask = this.hasAlbumRequest;
            this.hasAlbumRequest = null;
            hasAlbumTask.dispose();
        }
    }

    public final void openAlbumIfStarted() {
        Loggy.debug("ChooseProductFragment", "onGotAlbum: is.start: " + this.isStartScreen);
        // A non-start screen never opens the album, even when the user has one.
        if (!this.isStartScreen) {
            return;
        }
        getScreenManager().showAlbum(null, null, ScreenManager.TransitionAnimationKind.FLIP);
    }

    /**
     * Appends the session token and channel=app to a non-empty link; an empty or null link reaches
     * openWebPage unchanged.
     */
    private void openExternalLink(String link) {
        if (!TextUtils.isEmpty(link)) {
            String token = getApp().getProtocol().getToken();
            Uri.Builder builder = Uri.parse(link)
                    .buildUpon();
            Uri uri = builder.appendQueryParameter("token", token)
                    .appendQueryParameter("channel", "app")
                    .build();
            link = uri.toString();
        }
        getScreenManager().openWebPage(link, 0, "ChooseProduct");
    }

    // implement ProductCarouselAdapter.OnProductClickListener interface

    @Override
    public void onProductClick(String category, String externalLink) {
        Loggy.debug("ChooseProductFragment", "ProductCard click " + category + " external link: " + externalLink);
        getApp().getAnalytics().trackProductSelected(category);
        // category was already normalised by ProductCard, so the singular keys such as "book",
        // "calendar" and "tile" are the ones that match.
        switch (category) {
            case "minilupa":
                getScreenManager().openProduct("MINI_LUPA", !isStartScreen, getArguments().getBoolean("ARG_FROM_SHARE_IMAGES"));
                break;
            case "haggadah":
                getScreenManager().openProduct("HAGGADAH", !isStartScreen, getArguments().getBoolean("ARG_FROM_SHARE_IMAGES"));
                break;
            case "calendar":
                getScreenManager().openCalendar();
                break;
            // Both external-link categories open the card's own link with the token added.
            case "externalLink1":
                openExternalLink(externalLink);
                break;
            case "externalLink2":
                openExternalLink(externalLink);
                break;
            case "book":
                getScreenManager().openProduct("REGULAR", !isStartScreen, getArguments().getBoolean("ARG_FROM_SHARE_IMAGES"));
                break;
            case "tile":
                getScreenManager().openTiles();
                break;
            default:
                // Any other category opens its link if it has one; otherwise the category string
                // itself is passed to openProduct as the product.
                if (!TextUtils.isEmpty(externalLink)) {
                    openExternalLink(externalLink);
                } else {
                    getScreenManager().openProduct(category, !isStartScreen, getArguments().getBoolean("ARG_FROM_SHARE_IMAGES"));
                }
        }
    }
}
