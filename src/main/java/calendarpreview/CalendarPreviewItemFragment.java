/*
 * Shows one month of a calendar preview: a title plus an image, or a placeholder with a progress
 * spinner until an image URL exists. The title, month index and optional preview URL travel in the
 * arguments set by setPageArguments and are read back in onViewCreated. On every resume, and when
 * refreshIfCurrent matches the month, loadPreview prefers the argument URL and otherwise asks the
 * activity's upload queue for the render URL. It then loads the image through the application's
 * calendar cache image loader.
 */
package calendarpreview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.view.IndeterminateProgressView;

import app.calendar2.CalendarStorage;

public class CalendarPreviewItemFragment extends Fragment {
    /**
     * Month index after right-to-left mapping; upload progress is matched against it.
     */
    public int pageIndex;
    public String previewUrl;
    public image.ImageLoader imageRequest;

    /**
     * Requires the host to be MainActivity; a page not yet rendered yields no usable URL.
     */
    public final String getPageUrl(int pageIndex) {
        MainActivity activity = (MainActivity) getActivity();
        CalendarStorage uploadQueue = activity.getUploadQueue();
        return uploadQueue.getRenderUrl(pageIndex);
    }

    public void setPageArguments(String title, int pageIndex, String previewUrl) {
        Bundle arguments = new Bundle();
        arguments.putString("ARG_TITLE", title);
        arguments.putInt("ARG_PAGE_INDEX", pageIndex);
        arguments.putString("ARG_PAGE_PREVIEW_URL", previewUrl);
        setArguments(arguments);
    }

    public final void loadImage(String imageUrl) {
        // A null URL is logged and ignored, leaving the current image and spinner as they are.
        if (imageUrl == null) {
            Loggy.error("CalendarPreviewItem", "imageUrl == null");
            return;
        }

        View root = getView();

        final LupaApplication application = (LupaApplication) getActivity().getApplication();
        application.getAppComponent().getCalendarCache().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
            // Load failures are ignored, so the page keeps whatever image it showed.
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley reports immediately with a null bitmap when the image is not cached, so
                // only a real bitmap replaces the image.
                if (response != null) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        // The view is looked up again because the response may arrive after this
                        // page's view was destroyed.
                        View v = getView();
                        if (v != null) {
                            ImageView imageView = (ImageView) v.findViewById(R.id.preview_image);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        });

        // The spinner stops as soon as the request is issued, not when the bitmap arrives.
        IndeterminateProgressView progress = (IndeterminateProgressView) root.findViewById(R.id.page_progress);
        progress.stop();
    }

    public final void loadPreview() {
        String imageUrl = previewUrl;
        if (imageUrl == null) {
            imageUrl = getPageUrl(pageIndex);
        }

        // No URL yet means the page is not rendered: it shows the placeholder and spinner until a
        // progress callback reaches refreshIfCurrent.
        if (imageUrl == null || imageUrl.isEmpty()) {
            View root = getView();
            ImageView imageView = (ImageView) root.findViewById(R.id.preview_image);
            imageView.setImageResource(DrawableIds.previewPlaceholder);

            IndeterminateProgressView progress = (IndeterminateProgressView) root.findViewById(R.id.page_progress);
            progress.show();
            return;
        }

        loadImage(imageUrl);
    }

    public void refreshIfCurrent(int pageIndex) {
        if (this.pageIndex == pageIndex) {
            loadPreview();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();

        String title = arguments.getString("ARG_TITLE");
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        this.pageIndex = arguments.getInt("ARG_PAGE_INDEX");
        String previewUrl = arguments.getString("ARG_PAGE_PREVIEW_URL", null);
        this.previewUrl = previewUrl;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up renders that finished while the page was paused.
        loadPreview();
    }

    @Override
    public void onDestroyView() {
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }
        super.onDestroyView();
    }
}
