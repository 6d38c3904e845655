/*
 * Fragment screen that describes the tiles product: on view creation it fills the static text and
 * four sample cards, shows any parameters already held, and requests the product configuration. A
 * successful response takes one of three branches. Out of stock opens the out-of-stock screen. A
 * zero basket limit shows a dialog whose button goes back. Otherwise the parameters are stored in
 * tileParameters and shown as a bulleted description. tileParameters is the shared state: it gates
 * the Next button and gallery navigation, and it is saved to and restored from the instance-state
 * bundle. pendingLoad tracks the single in-flight request, which onPause cancels and onResume
 * restarts only if one was dropped.
 */
package app.tiles;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.lupagroupa.tiles.TilesParameters;

import io.reactivex.rxjava3.disposables.Disposable;

public class TilesAboutFragment extends BaseFragment {

    /**
     * Null until a load succeeds or saved state restores it; while null, the description is
     * hidden, hasNextButton returns false and onNextClick does nothing.
     */
    public TilesParameters tileParameters;
    /**
     * Subscription of the in-flight config request, or null when none runs; cleared both by
     * cancelLoad and by doFinally when the request ends.
     */
    public Disposable pendingLoad;
    /**
     * Set in onPause when a request was cancelled there, so onResume knows to start it again.
     */
    private boolean loadInterrupted;

    public final void loadTiles() {
        // Disposes any earlier request first so only one response can ever be applied.
        cancelLoad();
        pendingLoad = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().getProductConfig(), null, null)
                .doOnSuccess(response -> {
                    TilesParameters parameters = new TilesParameters(response.getPayload());
                    // Stock is checked before the basket limit, so an out-of-stock product never
                    // reaches the dialog; in both of these branches tileParameters keeps its
                    // previous value.
                    if (!parameters.isInStock()) {
                        getScreenManager().showOutOfStock();
                    } else if (parameters.getBasketLimit() == 0) {
                        // A basket limit of zero blocks the flow: the dialog shows the total
                        // limit, and its button goes back through TilesAboutRetryListener.
                        showDialogWithButton(
                                getString(StringIds.tilesBasketLimit, parameters.getTotalLimit()),
                                getString(StringIds.tilesBasketLimitButton),
                                new TilesAboutRetryListener(this)
                        );
                    } else {
                        tileParameters = parameters;
                        updateDescription();
                    }
                    // Runs after every branch, because hasNextButton reads tileParameters, which
                    // the last branch may just have set.
                    refreshOptionsMenu();
                })
                .doFinally(() -> pendingLoad = null)
                .subscribe();
    }

    @Override
    public void onNextClick() {
        if (tileParameters != null) {
            getScreenManager().openTileGallery(tileParameters);
        }
    }

    // Each line of the text becomes its own bulleted paragraph.
    public final CharSequence formatBullets(String text) {
        // For "Red\nBlue" the pieces are "Red\n\n" and "Blue"; each span covers only the line's
        // own characters, so the blank-line padding is neither bulleted nor resized. Null text
        // gives an empty builder, and String.split drops trailing empty strings, so a final
        // newline adds no extra bullet.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (text != null) {
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                String spanText = i < lines.length - 1 ? line + "\n\n" : line;
                Spannable bulletSpan = new SpannableString(spanText);
                int bulletColor = getResources().getColor(ColorIds.bullet);
                // 15 is the bullet gap in pixels; the size span below is 15 in density-independent
                // units because its second argument is true.
                bulletSpan.setSpan(new BulletSpan(15, bulletColor), 0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bulletSpan.setSpan(new AbsoluteSizeSpan(15, true), 0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(bulletSpan);
            }
        }
        return builder;
    }

    public final void updateDescription() {
        View v = getView();
        // getView is null before onCreateView and after the view is destroyed, so the update is
        // skipped then.
        if (v != null) {
            TextView text = v.findViewById(ViewIds.tilesAboutDescription);
            if (tileParameters == null) {
                text.setVisibility(View.GONE);
            } else {
                text.setText(formatBullets(tileParameters.getTilesAboutDescription()));
                text.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads a sample drawable into one card and sets the fill views to 0 percent: width for the
     * left and right views, height for the top and bottom views. Each params object is passed back
     * through setLayoutParams so the layout picks up the change. The card and its five child views
     * must exist in the inflated layout, or a null lookup throws.
     */
    public final void styleTileCard(View v, int cardId, int drawableRes) {
        ViewGroup card = v.findViewById(cardId);
        ImageView image = card.findViewById(ViewIds.tileImage);
        image.setImageResource(drawableRes);
        View top = card.findViewById(ViewIds.tileTop);
        View bottom =  card.findViewById(ViewIds.tileBottom);
        View leftFill =  card.findViewById(ViewIds.tileLeft);
        View rightFill =  card.findViewById(ViewIds.tileRight);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) leftFill.getLayoutParams();
        lp.matchConstraintPercentWidth = 0;
        leftFill.setLayoutParams(lp);
        lp = (ConstraintLayout.LayoutParams) rightFill.getLayoutParams();
        lp.matchConstraintPercentWidth = 0;
        rightFill.setLayoutParams(lp);
        lp = (ConstraintLayout.LayoutParams) top.getLayoutParams();
        lp.matchConstraintPercentHeight = 0;
        top.setLayoutParams(lp);
        lp = (ConstraintLayout.LayoutParams) bottom.getLayoutParams();
        lp.matchConstraintPercentHeight = 0;
        bottom.setLayoutParams(lp);
    }

    public final void cancelLoad() {
        if (pendingLoad != null) {
            pendingLoad.dispose();
            pendingLoad = null;
            hideLoader2();
        }
    }

    @Override
    public boolean hasNextButton() {
        return tileParameters != null;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getResources().getString(StringIds.tilesAboutTitle));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragmentTilesAbout, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the value onSaveInstanceState stored under the same key, so onViewCreated can show
        // the description before the new load finishes.
        if (savedInstanceState != null) {
            tileParameters = (TilesParameters) savedInstanceState.getSerializable("SAVE_TILE_PARAMETERS");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable("SAVE_TILE_PARAMETERS", tileParameters);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Shows restored parameters at once; loadTiles below fetches fresh ones regardless.
        updateDescription();
        String title = getString(StringIds.tilesAboutCount, 20);
        ((TextView)v.findViewById(ViewIds.tilesAboutTitle)).setText(title);
        ((TextView)v.findViewById(ViewIds.tilesAboutSubtitle)).setText(title);
        styleTileCard(v, ViewIds.tileCardFirst, DrawableIds.tileSampleFirst);
        styleTileCard(v, ViewIds.tileCardSecond, DrawableIds.tileSampleSecond);
        styleTileCard(v, ViewIds.tileCardThird, DrawableIds.tileSampleThird);
        styleTileCard(v, ViewIds.tileCardFourth, DrawableIds.tileSampleFourth);
        loadTiles();
    }

    @Override
    public void onPause() {
        // Drops the pending load so its result is not applied while paused; onResume starts it again.
        loadInterrupted = pendingLoad != null;
        // The flag is read from pendingLoad before cancelLoad clears it.
        cancelLoad();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Tiles About");
        // Reload happens only when onPause dropped a request; the flag is reset before loadTiles
        // runs.
        if (loadInterrupted) {
            loadInterrupted = false;
            loadTiles();
        }
    }
}
