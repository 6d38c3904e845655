/*
 * Feeds a RecyclerView of albums from an AlbumSource, which owns both the album list and the id of
 * the selected album. Each bind reads the album at that position, has the view holder draw it
 * using the page-conversion function, editor and image loader, and tells SelectableAdapter whether
 * that row is the selected one by comparing event tokens. Selecting a row writes the holder's
 * album id back to the source, and the item count follows the source's current list size.
 */
package album.images;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;

import image.ImageLoaderManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.Function;

import recycler.SelectableAdapter;

public class AlbumAdapter extends SelectableAdapter<AlbumViewHolder> {

  public LayoutInflater inflater;
  public final PageLayoutConstructor editor;
  public final ImageLoaderManager loader;
  public final AlbumSource source;
  public final Function<Album, FlipPage> albumToPage;

  public AlbumAdapter(
      PageLayoutConstructor editor,
      ImageLoaderManager loader,
      AlbumSource source,
      Function<Album, FlipPage> albumToPage
  ) {
    this.editor = editor;
    this.loader = loader;
    this.source = source;
    this.albumToPage = albumToPage;
  }

  @Override
  public boolean bindItem(AlbumViewHolder holder, int position) {
    Album album = source.getAlbums().get(position);
    holder.bind(album, albumToPage, editor, loader);
    // The selected flag compares the source's selected id with the album's event token, the same
    // string restoreSelection matches; TextUtils.equals also accepts a null selected id.
    return TextUtils.equals(source.getSelectedId(), album.getEventToken());
  }

  @NonNull
  @Override
  public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    // The inflater is created once, from the context of the first parent, and reused for every
    // later row.
    if (inflater == null) {
      inflater = LayoutInflater.from(context);
    }
    View layout = inflater.inflate(StyleIds.album_item, parent, false);
    return new AlbumViewHolder(layout);
  }

  @Override
  public void onItemSelected(AlbumViewHolder holder) {
    super.onItemSelected(holder);
    // Stores the holder's album id in the source, which bindItem later reads back through
    // getSelectedId.
    source.setSelectedAlbum(holder.getAlbumId());
  }

  /**
   * Rebinds only the rows whose event token appears in the given set, so bindItem recomputes their
   * selected flag. Ids with no matching album are ignored, and the search for each id stops at its
   * first match. For example, 2 ids over 50 albums take at most 100 comparisons and 2
   * notifications.
   */
  public void restoreSelection(Set<String> selection) {
    ArrayList<Album> albums = source.getAlbums();
    for (String id : selection) {
      for (int i = 0; i < albums.size(); i++) {
        Album album = albums.get(i);
        if (album.getEventToken().equals(id)) {
          notifyItemChanged(i);
          break;
        }
      }
    }
  }

  @Override
  public int getItemCount() {
    return source.getAlbums().size();
  }

  public interface AlbumSource {
    void setSelectedAlbum(String albumId);
    String getSelectedId();
    ArrayList<Album> getAlbums();
  }
}
