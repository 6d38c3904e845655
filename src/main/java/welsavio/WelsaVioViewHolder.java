/*
 * Binds one personal date to a row: the date's text as title, a month-and-day subtitle, a check
 * icon and a thumbnail loaded in the background. One image load at a time is tracked in
 * imageDisposable, and bind and recycle cancel it first. This keeps a load started for an earlier
 * date from landing on the reused row. The loaded bytes are either cropped with the date's crop
 * data or decoded scaled to a fixed target size on the computation scheduler, then set on the main
 * thread. The delete, share and check views are exposed so the adapter can attach tap listeners.
 */
package welsavio;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageUtility;
import app.image.LoadedImage;
import app.image.Size2;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.lupagroupa.DateUtility;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.calendar.storage.ImageLocator;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.core.ObservableSource;


import app.calendar2.CalendarDay;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class WelsaVioViewHolder extends RecyclerView.ViewHolder {
    public ImageLoaderFactory imageFactory;
    public ImageView imageView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView checkIcon;
    public View checkView;
    public View deleteView;
    public View shareView;
    /**
     * Check state from the last bind; the fragment reads it to decide which way a tap toggles.
     */
    public boolean checked;

    public CalendarDay date;
    /**
     * The running load, or null when none is running or the last one has finished.
     */
    public Disposable imageDisposable;

    public WelsaVioViewHolder(View _v, ImageLoaderFactory imageFactory) {
        super(_v);

        this.imageFactory = imageFactory;
        imageView = (ImageView) _v.findViewById(LupaGroupResourceIds.personal_date_image);
        titleView = (TextView) _v.findViewById(LupaGroupResourceIds.personal_date_title);
        subtitleView = (TextView) _v.findViewById(LupaGroupResourceIds.personal_date_subtitle);
        checkIcon = (ImageView) _v.findViewById(LupaGroupResourceIds.personal_date_check_icon);
        checkView = _v.findViewById(LupaGroupResourceIds.personal_date_check);
        deleteView = _v.findViewById(LupaGroupResourceIds.personal_date_delete);
        shareView = _v.findViewById(LupaGroupResourceIds.personal_date_share);
    }

    public void bind(CalendarDay date, boolean checked) {
        // Cancels first so a slower load for this row's previous date cannot overwrite this one.
        cancelImageLoad();
        this.date = date;

        // The placeholder stays when there is no image locator or the load fails.
        imageView.setImageResource(DrawableIds.personal_date_placeholder);
        if (date.getImageLocator() != null) {
            loadImage();
        }

        String text = date.getText();
        if (text != null && !text.isEmpty()) {
            titleView.setText(text);
            titleView.setVisibility(View.VISIBLE);
        }
        else {
            titleView.setVisibility(View.GONE);
        }

        int day = date.getDay();
        int month = date.getMonth();
        Context context = subtitleView.getContext();
        // The month is shifted down by one before lookup, so a date with month 3 asks DateUtility
        // for index 2.
        text = formatMonthYear(context, month - 1, day);

        // A null result, returned when no month name is found, hides the subtitle.
        if (text != null && !text.isEmpty()) {
            subtitleView.setText(text);
            subtitleView.setVisibility(View.VISIBLE);
        }
        else {
            subtitleView.setVisibility(View.GONE);
        }

        this.checked = checked;
        checkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    public final String formatMonthYear(Context context, int month, int day) {
        // A new DateUtility is created on each call to look up the name.
        String monthName = new DateUtility().getMonthName(context, month);

        if (monthName == null || monthName.isEmpty()) {
            return null;
        }

        // Produces the month name, a comma and the day, for example the name followed by ", 14"
        // for day 14.
        return monthName + ", " + day;
    }

    public View getDeleteView() {
        return deleteView;
    }

    public View getShareView() {
        return shareView;
    }

    public View getCheckView() {
        return checkView;
    }

    public CalendarDay getDate() {
        return date;
    }

    public boolean isChecked() {
        return checked;
    }

    public void recycle() {
        cancelImageLoad();
    }

    public final void loadImage() {
        // Target size used by both decode paths.
        final Size2 size = new Size2(311, 215);
        
        ImageLocator locator = date.getImageLocator();
        final CropImageData cropImageData = date.getCropImageData();
        // With crop data the bytes go through CropImageData.loadBitmap; without it they are
        // decoded scaled from the image's own size to the target.
        if (cropImageData != null) {
            imageDisposable = imageFactory
                    .loadImage(locator.getPath(), locator.getImageSource())
                    .observeOn(Schedulers.computation())
                    .flatMap(new Function<LoadedImage, ObservableSource<Bitmap>>() {
                        @Override
                        public ObservableSource<Bitmap> apply(LoadedImage image) throws Exception {
                            return CropImageData.loadBitmap(image.getBytes(), cropImageData, size);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            // Cleared on completion so cancelImageLoad has nothing left to
                            // dispose.
                            imageDisposable = null;
                            imageView.setImageBitmap(bitmap);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            imageDisposable = null;
                            Loggy.errorThrowable("WelsaVioViewHolder", "error while loading image ", throwable);
                        }
                    });
            
            // Skips the uncropped path below.
            return;
        }

        imageDisposable = imageFactory
                .loadImage(locator.getPath(), locator.getImageSource())
                .observeOn(Schedulers.computation())
                .map(new Function<LoadedImage, Bitmap>() {
                    @Override
                    public Bitmap apply(LoadedImage loadedImage) throws Exception {
                        Size2 sourceSize = loadedImage.getSize();
                        // Gets the source width and height with the target ones; a decode failure
                        // reaches the error consumer.
                        return ImageUtility.decodeBitmapOrThrow(loadedImage.getBytes(), sourceSize.getWidth(), sourceSize.getHeight(),
                                size.getWidth(), size.getHeight());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        imageDisposable = null;
                        imageView.setImageBitmap(bitmap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        imageDisposable = null;
                        Loggy.errorThrowable("WelsaVioViewHolder", "error loading image", throwable);
                    }
                });
    }

    public final void cancelImageLoad() {
        // Does nothing when no load is tracked.
        if (imageDisposable != null) {
            imageDisposable.dispose();
            imageDisposable = null;
        }
    }
}
