/*
 * Pairs a thumbnail URL with an optional video URL, and builds a list of such pairs from a
 * CRLF-separated string of thumbnail URLs.
 */
package il.co.eltevik.protocol.groupa;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.google.gson.annotations.SerializedName;

public class LupaMedia implements Serializable {
  private static final long serialVersionUID = 1L;

  @SerializedName("thumb_url")
  private final String mThumbUrl;

  @SerializedName("video_url")
  private final String mVideoUrl;

  public LupaMedia(String thumbUrl, String videoUrl) {
    mThumbUrl = thumbUrl;
    mVideoUrl = videoUrl;
  }

  public static ArrayList<LupaMedia> createFromUrls(String thumbUrls, String videoUrl) {
    // A null or empty string yields an empty list, not null.
    if (TextUtils.isEmpty(thumbUrls)) {
      return new ArrayList<>();
    }

    // For example, "a\r\nb" with video "v" gives [(a, v), (b, null)]; split drops trailing empty
    // pieces, so "a\r\n" gives just one entry.
    final String[] urls = thumbUrls.split("\r\n");

    // Only the first thumbnail gets the video URL.
    return IntStream.range(0, urls.length)
            .mapToObj(index -> new LupaMedia(
                    urls[index],
                    index == 0 && !TextUtils.isEmpty(videoUrl) ? videoUrl : null
            ))
            .collect(Collectors.toCollection(ArrayList::new));
  }

  public String getThumbUrl() {
    return mThumbUrl;
  }

  public String getVideoUrl() {
    return mVideoUrl;
  }
}
