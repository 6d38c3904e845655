/*
 * Supplies ViewPager pages for a list of media items. Each page shows a thumbnail loaded through
 * the image cache. When the item has a video URL, the page also plays the video on repeat through
 * ExoPlayer without controls, and the thumbnail is hidden once the first frame renders.
 * destroyItem releases the player attached to the page's own view.
 */
package ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.android.volley.toolbox.NetworkImageView;

import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.lupagroupa.book_configurator.Media;
import imagecache.ImageCacheManager;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class MediaPagerAdapter extends PagerAdapter {
	
	/**
	 * The pager reads its size from this list through getCount.
	 */
	public ArrayList<Media> items = new ArrayList<Media>();
	/**
	 * Holds only the player created most recently; destroyItem releases the player of the page
	 * being destroyed.
	 */
	public ExoPlayer player;
	public ImageCacheManager imageLoader;
	/**
	 * When true, page positions map to items from the end of the list.
	 */
	public boolean reversed;

	public MediaPagerAdapter(boolean reversed, ImageCacheManager imageLoader) {
		this.reversed = reversed;
		this.imageLoader = imageLoader;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof View) {
			View v = (View) object;
			// The page's player is found through its PlayerView because the field holds only the
			// most recent one.
			PlayerView pageView = (PlayerView) v.findViewById(ViewIds.mediaPlayer);
			Player pagePlayer = pageView.getPlayer();
			if (pagePlayer != null) {
				pagePlayer.release();
				pageView.setPlayer(null);
				// The field is cleared only when it points at the player just released, so a newer
				// page's player stays referenced.
				if (pagePlayer == this.player) {
					this.player = null;
				}
			}
			NetworkImageView thumb = (NetworkImageView) v.findViewById(ViewIds.mediaThumbnail);
			thumb.setImageUrl(null, this.imageLoader.getImageLoader());
			container.removeView(v);
		}
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final LayoutInflater inflater = LayoutInflater.from(container.getContext());
		final ViewGroup layout = (ViewGroup) inflater.inflate(StyleIds.mediaPagerItem, container, false);
		// For example, with 5 items, position 0 shows item 4 and position 4 shows item 0.
		int index = (this.reversed) 
				? this.items.size() - position - 1 : position;
		final Media media = this.items.get(index);
		final NetworkImageView thumb = (NetworkImageView) layout.findViewById(ViewIds.mediaThumbnail);
		final PlayerView playerView = (PlayerView) layout.findViewById(ViewIds.mediaPlayer);
		
		if(!TextUtils.isEmpty(media.getThumbUrl())) {
			thumb.setVisibility(View.VISIBLE);
			playerView.setVisibility(View.GONE);
			thumb.setImageUrl(media.getThumbUrl(), this.imageLoader.getImageLoader());
		}
		
		String videoUrl = media.getVideoUrl();
		if(!TextUtils.isEmpty(videoUrl)) {
			Uri vuri = Uri.parse(videoUrl);
			
			// Each video page gets a new player, replacing the field's reference.
			player = new ExoPlayer.Builder(container.getContext()).build();
			playerView.setPlayer(this.player);
			playerView.setUseController(false);
			
			MediaItem mi = MediaItem.fromUri(vuri);
			this.player.setMediaItem(mi);
			playerView.setVisibility(View.VISIBLE);
			// hide the thumbnail once the video shows its first frame
			this.player.addListener(new Player.Listener() {
				@Override
				public void onRenderedFirstFrame() {
					thumb.setVisibility(View.GONE);
				}
			});
			playerView.requestFocus(0);
			// Loops the single item, then prepares and starts playback right away.
			this.player.setRepeatMode(Player.REPEAT_MODE_ONE);
			this.player.prepare();
			this.player.play();
		} else {
			thumb.setVisibility(View.VISIBLE);
			playerView.setVisibility(View.GONE);
		}
		container.addView(layout);
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void setItems(ArrayList<Media> items) {
		this.items = items;
	}

}
