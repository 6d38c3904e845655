/*
 * Loads album preview pages from the LupaGroupa protocol and turns each server entry into a
 * FlipPage built from the book's cover. fetchItems picks one of two requests, checks the response
 * and maps the entries to pages keyed by their preview key. The key hooks hash an Album by its
 * event token, accept only closed albums, and decide which of two albums is newer by update date.
 * The protocol and application are read from their suppliers on every fetch, not held.
 */
package il.co.eltevik.lupagroupa;

import android.util.Pair;

import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.EditorBookData;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.PreviewListResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import reactive.Single;

public class AlbumPreviewManager extends ListUiResMgrImplAbs<String, Album, FlipPage> {

    public final Supplier<LupaGroupaProtocol> protocolSupplier;
    public final Supplier<LupaApplication> applicationSupplier;
    public AlbumPreviewManager(ItemProvider.ResultCallback<String, FlipPage> itemListener,
                               Supplier<LupaGroupaProtocol> protocolSupplier,
                               Supplier<LupaApplication> applicationSupplier,
                               String tag) {
        // A null tag falls back to "Album", so the name passed up becomes "AlbumPreview"; a tag of
        // "Gift" gives "GiftPreview".
        super(itemListener, false, 1, (tag != null ? tag : "Album") + "Preview");
        this.protocolSupplier = protocolSupplier;
        this.applicationSupplier = applicationSupplier;
    }

    @Override
    public Single<? extends Map<String, FlipPage>> fetchItems(List<Pair<Album, String>> subKeys) {
        LupaGroupaProtocol protocol = protocolSupplier.get();
        LupaApplication application = applicationSupplier.get();
        Single<PreviewListResponse> callPreviews;
        // With no keys, every preview is requested. Otherwise only the first pair's product id is
        // fetched, and the caller's list is cut down in place to that first pair, so the list must
        // be mutable.
        if (subKeys == null || subKeys.size() <= 0) {
            callPreviews = Single.from(protocol.requestPreviews());
        } else {
            String productId = subKeys.get(0).second;
            while (subKeys.size() > 1) {
                subKeys.remove(1);
            }
            callPreviews = Single.from(protocol.fetchAlbumStatus(productId));
        }
        return callPreviews.flatMap(r -> {
            if (!r.isSuccess()) {
                // An unsuccessful response becomes a ServerError carrying the server's code and
                // message instead of a map.
                throw new LupaGroupaProtocol.ServerError(
                        null, r.getErrorCode(), r.getErrorMessage());
            }
            Map<String, FlipPage> result = new HashMap<>();
            for (PreviewListResponse.PreviewEntry entry: r.getPayload()) {
                FlipPage page = createFlipPage(application, entry);
                // Entries that yield no page are left out. If two entries share a key, the later
                // one replaces the earlier.
                if (page != null) {
                    result.put(entry.getPreviewInfo().getKey(), page);
                }
            }
            return Single.just(result);
        });
    }

    /**
     * Returns null when the entry, its tree message or its tree is null. Otherwise the page opens
     * on the cover's first spread folder.
     */
    public static FlipPage createFlipPage(LupaApplication application, PreviewListResponse.PreviewEntry entry) {
        if (entry == null) {
            return null;
        }
        BookTreeV3 treeMessage = entry.getTreeMessage();
        if (treeMessage == null) {
            return null;
        }
        BookTreeV3.Tree tree = treeMessage.getTree();
        if (tree == null) {
            return null;
        }
        BookTreeV3.TreeSubTree coverSubTree = tree.getCoverSubTree();
        return new FlipPage(
                coverSubTree.getSpreadFolders().get(0),
                EditorBookData.create(
                        application,
                        coverSubTree,
                        treeMessage));
    }

    @Override
    public String hashOf(Album album) {
        return album.getEventToken();
    }

    @Override
    public boolean isKeyValid(Album album) {
        return album.isClosed();
    }

    @Override
    public boolean keysMatch(Album album1, Album album2) {
        // True only when album1's update date is strictly later than album2's. Equal dates give
        // false, a missing date on album1 gives false, and a missing date on album2 alone gives
        // true.
        final Date updateDate1 = album1.getUpdateDate();
        if (updateDate1 == null) { // $COVERAGE-IGNORE$
            return false;
        }
        final Date updateDate2 = album2.getUpdateDate();
        if (updateDate2 == null) { // $COVERAGE-IGNORE$
            return true;
        }
        return updateDate1.compareTo(updateDate2) > 0;
    }
}
