/*
 * Holds the editing state of photo-book albums in memory, one entry per cache id, and moves that
 * state between the server, a local JSON file and an autosave directory. Each entry keeps an
 * immutable FrozenItem snapshot it started from, an optional autosaved last session, an optional
 * checkpoint, and the live PageEditCacheItem built from a snapshot by buildCacheItem. Loading
 * reads the in-memory map first, then a local .pec2 file, and only then fetches the album and its
 * flip book tree from the server. FrozenItem.adjust folds the live edits back into a new snapshot
 * for saving, autosaving or restoring a checkpoint. All file reads and writes run on one
 * single-thread scheduler, and the map is filled on the Android main thread after each load
 * finishes. An entry must be loaded before save, autoSave, checkpoint or makeSaveInfo calls, which
 * otherwise only log and return.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.schedulers.Schedulers;

import media.cache.FileManager;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.protocol.groupa.CreationTimeResponse;
import il.co.eltevik.protocol.groupa.EventInfo;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.FlipBookTreeResponse;
import il.co.eltevik.protocol.groupa.SmartbookResponse;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.annotations.SerializedName;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;

import subscriptions.SubscriptionBag;

public class PageEditCache
{
    private static final String LOG_TAG = "PageEditCache";
    /**
     * Subdirectory of the storage cache path that holds autosave files, each named by the key its
     * caller passes in.
     */
    private static final String AUTOSAVE_DIR = "autosave";

    /**
     * Snapshot of one album's book tree, album info and image lists, written to and read from JSON
     * by Gson. The constructor copies each list it is given into a new ArrayList, and every change
     * produces a new instance through adjust or adjustCreation.
     */
    static public class FrozenItem implements Serializable
    {
        static private final long serialVersionUID = 3L;

        /**
         * Sentinel with every field null or empty; loaders return this exact instance for "nothing
         * found", and callers test for it by reference.
         */
        static public final FrozenItem EMPTY = new FrozenItem(null, null, null, null, null, null, null);

        public static class ImageRef implements Serializable
        {
            static private final long serialVersionUID = 1L;

            public String imageName;
            public int uniqueId;
            public String text;

            /**
             * Null name or text becomes "", which adjust relies on: Collectors.toMap there throws
             * on a null value, so a null text would fail the whole snapshot.
             */
            public ImageRef(String imageName, int uniqueId, String text)
            {
                this.imageName = Optional.ofNullable(imageName).orElse("");
                this.uniqueId = uniqueId;
                this.text = Optional.ofNullable(text).orElse("");
            }

            /**
             * Returns null for a null image; inside Optional.map, as adjust uses it, a null result
             * simply becomes an empty Optional.
             */
            static public ImageRef fromAlbumImage(AlbumImage image)
            {
                if( image == null )
                    return null;

                return new ImageRef(image.getImageName(), image.getUniqueId(), image.getImageText());
            }

            /**
             * Has no null check, so callers must pass a non-null image.
             */
            static public ImageRef fromFlipImageInfo(FlipImageInfo image)
            {
                return new ImageRef(image.getSource(), image.getUniqueId(), image.getText());
            }
        }

        /**
         * SAVE removes deleted images and clears both timestamps; AUTO_SAVE keeps the tree
         * timestamp and records the save time; RESTORE_CHECKPOINT keeps this snapshot's tree
         * response unchanged instead of taking the live tree.
         */
        public enum AdjustReason
        {
            SAVE,
            AUTO_SAVE,
            RESTORE_CHECKPOINT
        }

        public final FlipBookTreeResponse.Body flipBookTreeResponse;
        public final Album albumInfo;
        public final ArrayList<AlbumImage> albumImages;
        public final ArrayList<ImageRef> stackImages;
        public final ArrayList<ImageRef> deletedImages;
        /**
         * Falls back to the tree meta timestamp when no value is given, so a snapshot built
         * straight from a server response still carries one.
         */
        public final Date timestampTree;
        /**
         * Null unless the snapshot came from an AUTO_SAVE or RESTORE_CHECKPOINT adjust;
         * buildCacheItem reads null as "recompute the hash stamp".
         */
        public final Date timestampSave;

        public FrozenItem(FlipBookTreeResponse.Body responseTree, Album albumInfo, List<AlbumImage> albumImages, List<ImageRef> stackImages, List<ImageRef> deletedImages, Date timestampTree, Date timestampSave)
        {
            this.flipBookTreeResponse = responseTree;
            this.albumInfo = albumInfo;
            this.albumImages = new ArrayList<>(Optional.ofNullable(albumImages).orElse(Collections.EMPTY_LIST));
            this.stackImages = new ArrayList<>(Optional.ofNullable(stackImages).orElse(Collections.EMPTY_LIST));
            this.deletedImages = new ArrayList<>(Optional.ofNullable(deletedImages).orElse(Collections.EMPTY_LIST));
            // When a tree response is given without a timestamp, its getMeta() must not be null.
            this.timestampTree = (timestampTree != null) ? timestampTree : ((responseTree != null) ? responseTree.getMeta().getTimestamp() : null);
            this.timestampSave = timestampSave;
        }

        /**
         * Builds a new snapshot from this one plus the live edits in cacheItem: album images with
         * added images merged in, texts taken from the tree's image stack, deleted and discarded
         * ids resolved to image refs, and the live tree written into the response. This snapshot's
         * flipBookTreeResponse must not be null, and for every reason except RESTORE_CHECKPOINT
         * its meta and book tree must be present too.
         */
        public FrozenItem adjust(AdjustReason reason, PageEditCacheItem cacheItem, Date timestamp, Collection<Integer> discards)
        {
            final ArrayList<AlbumImage> collectedImages = new ArrayList<>(cacheItem.getAlbumImages());
            {
                // Id lookup for the merge below; if two album images share an id, the later one is
                // kept in the map while both stay in the list.
                HashMap<Integer, AlbumImage> imageMap = collectedImages.stream().collect(Collectors.toMap(AlbumImage::getUniqueId, Function.identity(), (a,b)->b, HashMap::new));
                // Added images are appended only when their id is not yet known. Example: album
                // ids [1, 2] and added ids [2, 5, 5] give [1, 2, 5]. Only the first added image
                // with a given id is kept.
                cacheItem.getAddedImages().forEach((stackImage) -> {
                    if( imageMap.get(stackImage.getUniqueId()) != null )
                        return;
                    collectedImages.add(stackImage);
                    imageMap.put(stackImage.getUniqueId(), stackImage);
                });
            }

            // The stack is read from the live tree data, not from this snapshot, so it reflects
            // the current editor state.
            ArrayList<ImageRef> stackImages = cacheItem.getTreeData().getImagesStack().stream().map(ImageRef::fromFlipImageInfo).collect(Collectors.toCollection(ArrayList::new));
            ArrayList<AlbumImage> albumImages;
            {
                // Maps image name to stack text; if two stack entries share a name, the later text
                // wins.
                HashMap<String, String> textOverrideMap = stackImages.stream().collect(Collectors.toMap(item -> item.imageName, item -> item.text, (a,b)->b, HashMap::new));
                // Album images whose name appears in the stack take the stack's text. Example:
                // album image "a.jpg" with text "old" and stack entry "a.jpg" with text "new"
                // gives "a.jpg" with "new"; names absent from the stack keep their text.
                albumImages = collectedImages.stream()
                        .map(image -> {
                            final String overrideText = textOverrideMap.get(image.getImageName());
                            if( overrideText != null ) {
                                return image.withImageText(overrideText);
                            }
                            return image;
                        })
                        .collect(Collectors.toCollection(ArrayList::new));
            }

            // Effectively final copy so the lambda below can read the list, because albumImages is
            // reassigned in the SAVE branch.
            final ArrayList<AlbumImage> lookupImages = albumImages;
            // Merges the ids the editor deleted with the caller's discards, drops duplicates, and
            // keeps only the ids found among the album images. Example: deletes [3, 7], discards
            // [7, 9], album holds 3 and 7, giving refs for 3 and 7 while 9 is dropped. Each id is
            // found by a linear scan, so the cost grows with deletes times images.
            ArrayList<ImageRef> deletedImages = Stream.concat(
                    Optional.ofNullable(cacheItem.getDeleteImageIds()).orElseGet(ArrayList::new).stream(),
                    Optional.ofNullable(discards).orElseGet(ArrayList::new).stream())
                    .distinct()
                    .map(id -> {
                        return lookupImages.stream().filter(image -> (image.getUniqueId() == id)).findFirst().map(ImageRef::fromAlbumImage).orElse(null);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(ArrayList::new));

            // Only a real save removes the deleted images from both lists; autosaves and
            // checkpoints keep them so the deletion can still be undone. Example: deleted {3},
            // album [1, 3, 4] becomes [1, 4].
            if( (reason == AdjustReason.SAVE) && !deletedImages.isEmpty() ) {
                HashSet<Integer> imagesToDelete = deletedImages.stream().map(image -> image.uniqueId).collect(Collectors.toCollection(HashSet::new));
                albumImages = albumImages.stream().filter(image -> !imagesToDelete.contains(image.getUniqueId())).collect(Collectors.toCollection(ArrayList::new));
                stackImages = stackImages.stream().filter(image -> !imagesToDelete.contains(image.uniqueId)).collect(Collectors.toCollection(ArrayList::new));
            }

            // Without a timestamp from the caller, the current time is stamped into the tree meta
            // and into timestampSave.
            if( timestamp == null )
                timestamp = new Date();

            // A saved snapshot has both timestamps null, so building from it recomputes the hash
            // stamp. Autosaves keep the original tree time and record the save time.
            return new FrozenItem(
                    (reason == AdjustReason.RESTORE_CHECKPOINT) ? this.flipBookTreeResponse
                            : this.flipBookTreeResponse.withTree(
                                    this.flipBookTreeResponse.getBookTree().withTree(cacheItem.getTreeData().toBookTree()),
                                    this.flipBookTreeResponse.getMeta().withTimestamp(timestamp)
                            ),
                    albumInfo,
                    albumImages,
                    stackImages,
                    deletedImages,
                    (reason == AdjustReason.SAVE) ? null : this.timestampTree,
                    (reason == AdjustReason.SAVE) ? null : timestamp
            );
        }

        /**
         * Returns this instance unchanged when the response, its payload or the parsed date is
         * missing. Otherwise it writes the creation time into the tree, the meta timestamp, the
         * embedded album (if present), albumInfo and timestampTree.
         */
        public FrozenItem adjustCreation(CreationTimeResponse albumCreation)
        {
            if( albumCreation == null )
                return this;

            String createdAt = albumCreation.getPayload();
            if( createdAt == null )
                return this;

            if( TextUtils.isEmpty(createdAt) )
                return this;

            // A null result is treated as an unparseable date and leaves the snapshot as it is.
            Date creationTime = LupaGroupaProtocol.parseIsoDate(createdAt);
            if( creationTime == null ) {
                Loggy.info(LOG_TAG, "FrozenItem.adjust[upd]: [" + this.getAlbumTitle() + "] failed to parse creation time - [" + createdAt + "]");
                return this;
            }

            // The creation string goes into the tree and the album record as given, while the
            // parsed Date goes into the meta, albumInfo and timestampTree.
            return new FrozenItem(
                    this.flipBookTreeResponse.withTreeAndAlbum(
                            this.flipBookTreeResponse.getBookTree().withTree(this.flipBookTreeResponse.getBookTree().getTree().withCreationTime(createdAt)),
                            this.flipBookTreeResponse.getMeta().withTimestamp(creationTime),
                            (this.flipBookTreeResponse.getAlbum() != null) ? this.flipBookTreeResponse.getAlbum().withCreatedAt(createdAt) : null
                    ),
                    this.albumInfo.withCreationTime(creationTime),
                    this.albumImages,
                    this.stackImages,
                    this.deletedImages,
                    creationTime,
                    this.timestampSave
            );
        }

        /**
         * Requires albumInfo to be non-null; EMPTY would throw here.
         */
        public String getAlbumTitle()
        {
            return this.albumInfo.getName();
        }
    }

    /**
     * One map entry per cache id. original is the base every adjust starts from, lastSession is
     * the autosave found at load time, and checkpoint can be replaced by autosaveWithCheckpoint or
     * cleared.
     */
    static private class Item
    {
        final FrozenItem original;
        final FrozenItem lastSession;
        FrozenItem checkpoint;
        /**
         * Hash stamp of the last autosave this entry scheduled; null until the first write, and
         * reset whenever a new Item is built.
         */
        PageEditCacheItem.HashStamp stamp = null;
        final PageEditCacheItem cacheItem;

        Item(FrozenItem original, FrozenItem lastSession, FrozenItem checkpoint, PageEditCacheItem cacheItem)
        {
            this.original = original;
            this.lastSession = lastSession;
            this.checkpoint = checkpoint;
            this.cacheItem = cacheItem;
        }

        /**
         * Before any autosave the comparison baseline is the live item's original stamp, so an
         * untouched item is not written.
         */
        PageEditCacheItem.HashStamp getStamp()
        {
            if( this.stamp != null )
                return this.stamp;
            return this.cacheItem.getHashStampOrg();
        }

        /**
         * Shape of the .pec2 file, with the JSON keys set by SerializedName. lastSession here
         * holds the live edits, which loading rebuilds into the editor item.
         */
        static class SaveLocal implements Serializable
        {
            @SerializedName("orig")
            final FrozenItem original;
            @SerializedName("last")
            final FrozenItem lastSession;
            @SerializedName("checkpoint")
            final FrozenItem checkpoint;
            @SerializedName("hash_stamp_org")
            final PageEditCacheItem.HashStamp hashStampOrg;

            /**
             * Returned by loadLocal when no file exists and used for isNew loads; callers test for
             * it by reference.
             */
            static final SaveLocal EMPTY = new SaveLocal(null, null, null, null);

            SaveLocal(FrozenItem original, FrozenItem lastSession, FrozenItem checkpoint, PageEditCacheItem.HashStamp hashStampOrg)
            {
                this.original = original;
                this.lastSession = lastSession;
                this.checkpoint = checkpoint;
                this.hashStampOrg = hashStampOrg;
            }
        }

        /**
         * Persists the live edits as an AUTO_SAVE adjust of original, which has a non-null
         * timestampSave. Because of that, buildCacheItem keeps the stored hashStampOrg on reload
         * instead of recomputing it.
         */
        SaveLocal toSaveLocal()
        {
            return new SaveLocal(original, original.adjust(FrozenItem.AdjustReason.AUTO_SAVE, cacheItem, null, null), checkpoint, cacheItem.getHashStampOrg());
        }
    }

    /**
     * Wraps any failure while turning a loaded snapshot into an editing item. super() gets no
     * cause, so the wrapped throwable is available only through the cause field, not getCause().
     */
    static public class BadTreeError extends Exception
    {
        public enum From
        {
            MAKE_EDITING
        }

        public final From from;
        public final Throwable cause;

        public BadTreeError(From from, Throwable cause)
        {
            super();
            this.from = from;
            this.cause = cause;
        }
    }

    /**
     * Carries the error code of an unsuccessful protocol result, thrown inside the Rx chains so
     * the subscriber receives it as an error.
     */
    static public class ApiError extends Exception
    {
        private final int mErrorCode;

        public ApiError(int errorCode)
        {
            mErrorCode = errorCode;
        }

        public int getErrorCode()
        {
            return mErrorCode;
        }
    }

    // Gives the tree an info entry for every album image it does not reference directly.
    private static FlipBookTree attachImages(FlipBookTree tree, ArrayList<AlbumImage> albumImages)
    {
        // Images placed on pages are skipped. An existing info entry is reused with its text, and
        // any other image gets a new entry built with the tree id. setImagesStack replaces the
        // whole list, so infos for ids not in albumImages are dropped. Example: ids [1, 2, 3],
        // page uses 1, info exists for 2, result is [info 2, new info 3].
        ArrayList<Integer> treeImages = FlipTreeUtils.collectImageNumbers(tree.getPagesSkipCover(true));
        ArrayList<FlipImageInfo> treeInfo = tree.getImagesStack();
        ArrayList<FlipImageInfo> infoImages = new ArrayList<>();

        for( AlbumImage image : albumImages ) {
            boolean found = false;

            for( Integer treeImageId : treeImages ) {
                if( image.getUniqueId() == treeImageId ) {
                    found = true;
                    break;
                }
            }

            if( found ) {
                continue;
            }

            int imageId = image.getUniqueId();
            for( FlipImageInfo info : treeInfo ) {
                if( info.getUniqueId() == imageId ) {
                    found = true;
                    infoImages.add(info);
                    break;
                }
            }

            if( found ) {
                continue;
            }

            // Each new entry takes its id from tree.nextBookFolderId() at the moment it is
            // created, as a decimal string.
            infoImages.add(FlipImageInfo.fromAlbumImage(image, String.valueOf(tree.nextBookFolderId())));
        }

        // Mutates the tree that was passed in and returns that same instance.
        tree.setImagesStack(infoImages);
        return tree;
    }

    private final LupaApplication app;
    private final LupaGroupaProtocol protocol;
    /**
     * Cache id to entry. It is a plain HashMap; the load chains write to it after switching to the
     * main thread.
     */
    private final HashMap<String, Item> items;
    /**
     * Backed by a single thread, so loads, saves, autosaves and deletions touch files one at a
     * time, in the order they were scheduled.
     */
    private final Scheduler executor;
    private final FileManager storage;

    public PageEditCache(LupaApplication application)
    {
        this.app = application;
        this.storage = app.getFileManager();
        this.protocol = app.getProtocol();
        this.items = new HashMap<>();
        this.executor = Schedulers.from(Executors.newSingleThreadExecutor());
    }

    private String getFilePath(String cacheId)
    {
        // Example: cacheId "abc" maps to "<cache path>/abc.pec2".
        return this.storage.getCachePath() + File.separator + cacheId + ".pec2";
    }

    /**
     * Emits SaveLocal.EMPTY when no file exists. A read or parse failure is not caught here and
     * reaches the subscriber as an error, unlike loadLastSession.
     */
    private Single<Item.SaveLocal> loadLocal(String cacheId)
    {
        return Single.just(true)
                .flatMap((unused) -> {
                    String fn = getFilePath(cacheId);
                    if( !this.storage.fileExists(fn) ) {
                        Loggy.info(LOG_TAG, "loadLocal: not exist - " + cacheId);
                        return Single.just(Item.SaveLocal.EMPTY);
                    }
                    Loggy.info(LOG_TAG, "loadLocal: loading - " + cacheId);
                    final String json = this.storage.readTextFile(fn, "UTF-8");
                    final GsonBuilder gson = new GsonBuilder();
                    // FlipPageItem values inside the JSON are built by its own deserializer; a
                    // Gson instance without this adapter would not use it.
                    gson.registerTypeAdapter(FlipPageItem.class, new FlipPageItem.FlipPageItemDeserializer());
                    final Item.SaveLocal saveLocal = gson.create().fromJson(json, Item.SaveLocal.class);
                    Loggy.info(LOG_TAG, "loadLocal: loaded - " + cacheId);
                    return Single.just(saveLocal);
                })
                .subscribeOn(this.executor);
    }

    /**
     * Reads the autosave file named by cacheId from the autosave directory. Both a missing file
     * and any failure give FrozenItem.EMPTY, so the load continues without a last session.
     */
    private Single<FrozenItem> loadLastSession(String cacheId)
    {
        return Single.just(true)
                .flatMap((unused) -> {
                    try {
                        String fn = this.storage.getCacheSubdirectory(AUTOSAVE_DIR) + File.separator + cacheId;
                        if( !this.storage.fileExists(fn) ) {
                            return Single.just(FrozenItem.EMPTY);
                        }
                        String json = this.storage.readTextFile(fn, "UTF-8");
                        return Single.just(new GsonBuilder().registerTypeAdapter(FlipPageItem.class, new FlipPageItem.FlipPageItemDeserializer()).create().fromJson(json, FrozenItem.class));
                    } catch( Throwable throwable ) {
                        Loggy.errorThrowable(LOG_TAG, "loadLastSession: [" + cacheId + "] failed with exc", throwable);
                        return Single.just(FrozenItem.EMPTY);
                    }
                })
                .subscribeOn(this.executor);
    }

    /**
     * Fetches the album record and its flip book tree and joins them into a fresh snapshot with no
     * saved timestamp. With fast loading on, the separate album request is skipped and the tree is
     * asked for everything. If neither response brings album info, the album is fetched on its own
     * afterwards. Any unsuccessful result ends the chain with an ApiError.
     */
    private Single<FrozenItem> loadOriginal(String albumId, LupaGroupaProtocol.GetFlipBookTreeFrom from, HashSet<String> params)
    {
        final boolean fastTree = this.app.getSettings().editorFastLoading.getValue();
        // One-element arrays let the lambdas pass results forward while the captured variables
        // stay effectively final.
        final EventInfo[] albumInfoHolder = {null};
        final FlipBookTreeResponse.Body[] treeResponseHolder = {null};
        return Single.just(true)
                .flatMap((__) -> {
                    if( fastTree ) {
                        return Single.just(true);
                    }
                    String uri = albumId;
                    // With the "failOriginalAlbum" param, the album request uses albumId + "."
                    // instead of albumId.
                    if( (params != null) && params.contains("failOriginalAlbum") ) {
                        uri = albumId + ".";
                    }
                    return this.protocol.fetchAlbum(uri, false, true, false, null, false, false)
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMap((result) -> {
                                if( !result.isSuccess() ) {
                                    throw new ApiError(result.getErrorCode());
                                }
                                albumInfoHolder[0] = result.getPayload();
                                return Single.just(true);
                            });
                })
                .flatMap((__) -> {
                    // The full tree is requested when fast loading is on or the album request
                    // produced no payload.
                    boolean fetchAll = fastTree || (albumInfoHolder[0] == null);
                    return this.protocol.getFlipBookTree(albumId, fetchAll, from);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(result -> {
                    if( !result.isSuccess() ) {
                        throw new ApiError(result.getErrorCode());
                    }
                    treeResponseHolder[0] = result.getPayload();
                    // Falls back to the album embedded in the tree response.
                    if( albumInfoHolder[0] == null ) {
                        albumInfoHolder[0] = treeResponseHolder[0].getAlbum();
                    }
                    // Neither request brought album info, so fetch the album on its own.
                    if( albumInfoHolder[0] == null ) {
                        Loggy.info(LOG_TAG, "loadOriginal: got no album info [" + albumId + "] fast: " + fastTree);
                        String uri = albumId;
                        if( (params != null) && params.contains("failOriginalAlbum") ) {
                            uri = albumId + ".";
                        }
                        return this.protocol.fetchAlbum(uri, false, true, false, null, false, false)
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap(albumResult -> {
                                    if( !albumResult.isSuccess() ) {
                                        throw new ApiError(albumResult.getErrorCode());
                                    }
                                    albumInfoHolder[0] = albumResult.getPayload();
                                    return Single.just(true);
                                });
                    }
                    return Single.just(true);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((__) -> Single.just(new FrozenItem(
                        treeResponseHolder[0],
                        new Album(albumInfoHolder[0]),
                        albumInfoHolder[0].getImageArray(),
                        null, null, null, null
                )));
    }

    /**
     * Passes imageId through as the album id, with no params.
     */
    public Single<PageEditCacheItem> getCacheItem(
            String cacheId, String imageId,
            boolean isNew,
            LupaGroupaProtocol.GetFlipBookTreeFrom from
    )
    {
        return loadCacheItem(cacheId, imageId, isNew, from, null);
    }

    /**
     * A non-new id already in memory is returned at once, without any I/O. Otherwise it loads the
     * local .pec2 file, or the server snapshot when there is no file. It never reads the autosave
     * directory. isNew skips both the map and the file and always replaces the entry.
     */
    public Single<PageEditCacheItem> loadCacheItem(
            String cacheId, String albumId,
            boolean isNew,
            LupaGroupaProtocol.GetFlipBookTreeFrom from,
            HashSet<String> params
    )
    {
        if( !isNew ) {
            Item item = items.get(cacheId);
            if( item != null ) {
                return Single.just(item.cacheItem);
            }
        }

        return Single.just(true)
                .flatMap((__) -> {
                    if( isNew ) {
                        return Single.just(Item.SaveLocal.EMPTY);
                    }
                    return loadLocal(cacheId);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((local) -> {
                    // A local file restores original and checkpoint and rebuilds the live item
                    // from the saved edits; lastSession stays null on this path.
                    if( (local != null) && (local != Item.SaveLocal.EMPTY) ) {
                        return Single.just(new Item(
                                local.original,
                                null,
                                local.checkpoint,
                                buildCacheItem(this.app, local.lastSession, local.hashStampOrg)
                        ));
                    }
                    return loadOriginal(albumId, from, params)
                            .flatMap((original) -> {
                                try {
                                    return Single.just(newItem(this.app, original, null));
                                } catch( Throwable cause ) {
                                    // Any failure while building the editing item from the server
                                    // snapshot reaches the subscriber as a BadTreeError.
                                    throw new BadTreeError(BadTreeError.From.MAKE_EDITING, cause);
                                }
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((item) -> {
                    // Replaces any earlier entry for this id, dropping its checkpoint.
                    this.items.put(cacheId, item);
                    return Single.just(item.cacheItem);
                });
    }

    public Single<Pair<PageEditCacheItem, FrozenItem>> loadPair(
            String cacheId,
            String albumId,
            boolean isNew,
            boolean skipAutoSave,
            LupaGroupaProtocol.GetFlipBookTreeFrom from
    )
    {
        return loadPairWithSet(cacheId, albumId, isNew, skipAutoSave, from, null);
    }

    /**
     * Same loading order as loadCacheItem, but on the server path it also reads the autosave
     * stored under albumId, unless skipAutoSave is set. The pair's second value is that last
     * session, or null when skipAutoSave is set or none was found. A local .pec2 file always
     * yields a null second value.
     */
    public Single<Pair<PageEditCacheItem, FrozenItem>> loadPairWithSet(
            String cacheId,
            String albumId,
            boolean isNew,
            boolean skipAutoSave,
            LupaGroupaProtocol.GetFlipBookTreeFrom from,
            HashSet<String> params
    )
    {
        if( !isNew ) {
            Item item = this.items.get(cacheId);
            if( item != null ) {
                // For an in-memory entry, the second value is the lastSession kept since it was
                // loaded, unless skipAutoSave is set.
                return Single.just(new Pair<>(item.cacheItem, !skipAutoSave ? item.lastSession : null));
            }
        }

        FrozenItem[] lastSessionHolder = new FrozenItem[1];

        return Single.just(true)
                .flatMap((__) -> {
                    if( isNew ) {
                        return Single.just(Item.SaveLocal.EMPTY);
                    }
                    return loadLocal(cacheId);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((local) -> {
                    if( local != null && local != Item.SaveLocal.EMPTY ) {
                        return Single.just(new Item(
                                local.original,
                                null,
                                local.checkpoint,
                                buildCacheItem(this.app, local.lastSession, local.hashStampOrg)
                        ));
                    }

                    return loadOriginal(albumId, from, params)
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMap((original) -> {
                                // Despite its name, the holder keeps the server snapshot, which
                                // becomes the entry's original in the next step.
                                lastSessionHolder[0] = original;
                                if( skipAutoSave )
                                    return Single.just(FrozenItem.EMPTY);
                                return loadLastSession(albumId);
                            })
                            .flatMap((lastSession) -> {
                                try {
                                    // Both the EMPTY sentinel and null mean no autosave, so the
                                    // entry gets lastSession null.
                                    return Single.just(newItem(this.app, lastSessionHolder[0], (lastSession == null) || (lastSession == FrozenItem.EMPTY) ? null : lastSession));
                                } catch( Throwable cause ) {
                                    throw new BadTreeError(BadTreeError.From.MAKE_EDITING, cause);
                                }
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((item) -> {
                    this.items.put(cacheId, item);
                    return Single.just(new Pair<>(item.cacheItem, !skipAutoSave ? item.lastSession : null));
                });
    }

    /**
     * Turns a snapshot into the live editor model: the tree with image infos attached, prices,
     * background and font resources, and page layouts sized from the tree format. lastStamp
     * becomes the item's original hash stamp. The snapshot must have a tree response with meta,
     * book tree and album resources, and albumImages are passed to the model as they are.
     */
    private static PageEditCacheItem buildCacheItem(LupaApplication app, FrozenItem from, PageEditCacheItem.HashStamp lastStamp)
    {
        final FlipBookTreeResponse.Body serverTree = from.flipBookTreeResponse;
        final SmartbookResponse.SmartbookInfo metaInfo = serverTree.getMeta();
        final FlipBookPrices prices = new FlipBookPrices(metaInfo.getPrices(), metaInfo);
        final FlipBookTree tree = new FlipBookTree(app, serverTree.getBookTree(), from.albumImages);
        final BookTreeV3.Resources resourcesSrc = serverTree.getBookTree().getTreeResources().getAlbumResources();
        // The raw frame list is handed to each background resource; backgrounds for which create
        // returns null are dropped.
        final ArrayList resources = resourcesSrc.getFrameResources();
        final ArrayList<FlipPageResource> frames = Optional.ofNullable(resourcesSrc.getBackgroundResources()).orElseGet(ArrayList::new).stream().map(f -> {
            return FlipPageResource.create(f, resources);
        }).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
        final ArrayList<FlipPageFontResource> fonts = Optional.ofNullable(resourcesSrc.getFontsResources()).orElseGet(ArrayList::new).stream().map(FlipPageFontResource::new).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
        final int coverWidth = metaInfo.getCoverWidth();
        final int coverHeight = metaInfo.getCoverHeight();
        final boolean isTrial = metaInfo.isTrial();
        final FlipBookFormat format = tree.getTreeFormat();
        // Single layouts use page width by page height, and layflat layouts use spread width by
        // the same page height.
        final PageItemSize currentPageSize = new PageItemSize(format.getPageWidth(), format.getPageHeight());
        final PageItemSize spanPageSize = new PageItemSize(format.getSpreadWidth(), format.getPageHeight());
        // Single-page layouts come first, then layflat ones, each keeping the order it has in the
        // resources.
        final ArrayList<LayoutPageItem> pages = Stream.concat(
                /* single */Optional.ofNullable(serverTree.getBookTree().getTreeResources().getAlbumResources().getLayouts()).orElseGet(ArrayList::new).stream().map(l -> LayoutPageItem.fromLayout(l, false, currentPageSize, fonts, format, app)),
                /* span */Optional.ofNullable(serverTree.getBookTree().getTreeResources().getAlbumResources().getLayflatLayouts()).orElseGet(ArrayList::new).stream().map(l -> LayoutPageItem.fromLayout(l, true, spanPageSize, fonts, format, app))
        ).collect(Collectors.toCollection(ArrayList::new));
        final PageEditCacheItem item = new PageEditCacheItem(
                attachImages(tree, from.albumImages),
                from.albumInfo,
                from.albumImages,
                prices,
                isTrial,
                coverWidth,
                coverHeight,
                pages,
                frames,
                fonts,
                lastStamp
        );
        // Only snapshots without a save time, such as server loads and SAVE results, call
        // updateHashStamp(). Autosaved and checkpoint snapshots keep the lastStamp passed in, so
        // their restored edits still count as changes for the next autosave.
        if( from.timestampSave == null ) {
            item.updateHashStamp();
        }
        return item;
    }

    /**
     * A fresh entry has no checkpoint, and the live item is built with a null lastStamp.
     */
    private static Item newItem(LupaApplication app, FrozenItem original, FrozenItem lastSession)
    {
        return new Item(
                original,
                lastSession,
                null,
                PageEditCache.buildCacheItem(app, original, null)
        );
    }

    /**
     * Makes frozenItem the new original and drops any lastSession, checkpoint and autosave stamp
     * the earlier entry had.
     */
    public PageEditCacheItem putItem(String cacheId, FrozenItem frozenItem)
    {
        Item item = newItem(this.app, frozenItem, null);
        this.items.put(cacheId, item);
        return item.cacheItem;
    }

    /**
     * Throws away all live edits and the checkpoint by rebuilding from the stored original;
     * returns null when the id is not loaded.
     */
    public PageEditCacheItem setCacheToOriginal(String cacheId)
    {
        Item item = this.items.get(cacheId);
        if( item == null ) {
            Loggy.info(LOG_TAG, "setCacheToOriginal: no item in cache [" + cacheId + "]");
            return null;
        }
        return putItem(cacheId, item.original);
    }

    /**
     * Rebuilds the live item from the checkpoint's tree while taking album images from the current
     * live item, then discards the checkpoint. Without a checkpoint the current live item is
     * returned unchanged; an unknown id gives null.
     */
    public PageEditCacheItem setCacheToCheckpoint(String cacheId)
    {
        Item item = this.items.get(cacheId);
        if( item == null ) {
            Loggy.info(LOG_TAG, "setCacheToCheckpoint: no item in cache - cacheId: " + cacheId);
            return null;
        }

        FrozenItem checkpoint = item.checkpoint;
        if( checkpoint == null ) {
            Loggy.info(LOG_TAG, "setCacheToCheckpoint: no checkpoint - cacheId: " + cacheId);
            return item.cacheItem;
        }

        // RESTORE_CHECKPOINT keeps the checkpoint's tree response and gives it a non-null
        // timestampSave, so buildCacheItem keeps the current original stamp passed below.
        checkpoint = checkpoint.adjust(FrozenItem.AdjustReason.RESTORE_CHECKPOINT, item.cacheItem, null, null);
        item = new Item(
                item.original,
                item.lastSession,
                null,
                PageEditCache.buildCacheItem(this.app, checkpoint, item.cacheItem.getHashStampOrg())
        );
        this.items.put(cacheId, item);
        return item.cacheItem;
    }

    /**
     * Only clears the in-memory checkpoint; the .pec2 file keeps the old one until the next save.
     */
    public void removeCheckpoint(String cacheId)
    {
        Loggy.info(LOG_TAG, "removeCheckpoint: " + cacheId);
        Item ci = this.items.get(cacheId);
        if( ci == null ) {
            Loggy.info(LOG_TAG, "removeCheckpoint: not in cache - " + cacheId);
        } else if( ci.checkpoint == null ) {
            Loggy.info(LOG_TAG, "removeCheckpoint: no checkpoint - " + cacheId);
        } else {
            ci.checkpoint = null;
        }
    }

    /**
     * Writes the entry to its .pec2 file in the background. The snapshot is built at once on the
     * calling thread, so edits made after this call are not included. Failures are only logged.
     */
    public void save(String cacheId)
    {
        Loggy.info(LOG_TAG, "save: " + cacheId);

        Item ci = this.items.get(cacheId);
        if( ci == null ) {
            Loggy.info(LOG_TAG, "save: not in cache - " + cacheId);
            return;
        }

        Single.just(ci.toSaveLocal())
                .flatMap((item) -> {
                    String fn = getFilePath(cacheId);
                    // Written with a plain Gson, while loadLocal reads it back with the
                    // FlipPageItem deserializer registered.
                    String json = new Gson().toJson(item);
                    this.storage.writeTextFile(fn, "UTF-8", json);
                    Loggy.info(LOG_TAG, "save: saved - " + cacheId);
                    return Single.just(item);
                })
                .subscribeOn(this.executor)
                .subscribe(
                        (result) -> {
                        },
                        (err) -> {
                            Loggy.errorThrowable(LOG_TAG, "save: error - " + cacheId, err);
                        }
                );
    }

    /**
     * Drops the entry from memory at once and deletes its .pec2 file on the executor; autosave
     * files are left in place.
     */
    public void delete(String cacheId)
    {
        Loggy.info(LOG_TAG, "delete: " + cacheId);
        this.items.remove(cacheId);
        Single.just(cacheId)
                .map((id) -> {
                    FileManager.deleteFileByPath(getFilePath(id));
                    Loggy.info(LOG_TAG, "delete: removed file - " + cacheId);
                    return new Object();
                })
                .subscribeOn(this.executor)
                .subscribe();
    }

    public void autoSave(String cacheId)
    {
        autoSaveWithCheckpoint(cacheId, false);
    }

    /**
     * Writes an AUTO_SAVE snapshot of the live edits to the autosave file named by the album
     * token, but only when the current hash stamp differs from the last one written, or from the
     * original stamp before the first write. With isCheckpoint the snapshot also becomes the
     * checkpoint, even when nothing changed and no file is written.
     */
    public void autoSaveWithCheckpoint(String cacheId, boolean isCheckpoint)
    {
        Item ci = this.items.get(cacheId);
        if( ci == null ) {
            Loggy.info(LOG_TAG, "autoSave: not in cache - cacheId: " + cacheId + (isCheckpoint ? " checkpoint" : ""));
            return;
        }

        final String eventToken = ci.cacheItem.getTreeData().getAlbumToken();
        final PageEditCacheItem.HashStamp currentStamp = ci.cacheItem.getHashStampNow();
        FrozenItem item = ci.original.adjust(FrozenItem.AdjustReason.AUTO_SAVE, ci.cacheItem, null, null);
        if( isCheckpoint ) {
            ci.checkpoint = item;
        }
        // Objects.equals treats two null stamps as equal, so that case is reported as no change.
        if( Objects.equals(currentStamp, ci.getStamp()) ) {
            Loggy.info(LOG_TAG, "autoSave: no change yet - eventToken: " + eventToken + " cacheId: " + cacheId + (isCheckpoint ? " checkpoint" : ""));
            return;
        }
        Loggy.info(LOG_TAG, "autoSave: eventToken: " + eventToken + " cacheId: " + cacheId + (isCheckpoint ? " checkpoint" : ""));
        // The stamp is recorded before the background write runs, so a failed write is not
        // attempted again until the stamp changes.
        ci.stamp = currentStamp;

        SubscriptionBag.add(Single.just(true)
                .flatMap((__) -> {
                    String fn = null;
                    try {
                        // The file is named by the album token, not by the cache id, so different
                        // cache ids for the same album share one autosave file.
                        fn = this.storage.getCacheSubdirectory(AUTOSAVE_DIR) + File.separator + eventToken;
                        String json = new GsonBuilder().create().toJson(item);
                        this.storage.writeTextFile(fn, "UTF-8", json);
                        Loggy.info(LOG_TAG, "autoSave: eventToken: " + eventToken + " cacheId: " + cacheId + (isCheckpoint ? " checkpoint" : "") + " fn: " + fn);
                        return Single.just(true);
                    } catch( Throwable throwable ) {
                        Loggy.errorThrowable(LOG_TAG, "autoSave: failed with exception - eventToken: " + eventToken + " cacheId: " + cacheId + (isCheckpoint ? " checkpoint" : "") + " fn: " + fn, throwable);
                        // Write failures are logged and turned into a false result, so the success
                        // callback still runs and logs "completed".
                        return Single.just(false);
                    }
                })
                .subscribeOn(this.executor)
                .subscribe(
                        (result) -> {
                            Loggy.info(LOG_TAG, "autoSave: completed - eventToken: " + eventToken + " cacheId: " + cacheId + (isCheckpoint ? " checkpoint" : ""));
                        },
                        (err) -> {
                            Loggy.errorThrowable(LOG_TAG, "autoSave: error - eventToken: " + eventToken + " cacheId: " + cacheId + (isCheckpoint ? " checkpoint" : ""), err);
                        }
                )
        );
    }

    /**
     * Builds the SAVE snapshot, with deleted and discarded images removed and no timestamps,
     * without changing the cached entry; returns null when the id is not loaded.
     */
    public FrozenItem makeSaveInfo(String cacheId, Collection<Integer> discards)
    {
        Item ci = this.items.get(cacheId);
        if( ci == null ) {
            Loggy.info(LOG_TAG, "makeSaveInfo: no such item in cache [" + cacheId + "]");
            return null;
        }

        return ci.original.adjust(FrozenItem.AdjustReason.SAVE, ci.cacheItem, null, discards);
    }

    /**
     * Deletes one autosave file in the background; a missing file gives false, and failures are
     * only logged.
     */
    public void removeAutoSave(String eventToken)
    {
        SubscriptionBag.add(Single.just(true)
                .flatMap((__) -> {
                    String fn = null;
                    try {
                        fn = this.storage.getCacheSubdirectory(AUTOSAVE_DIR) + File.separator + eventToken;
                        if( !this.storage.fileExists(fn) ) {
                            return Single.just(false);
                        }

                        FileManager.deleteFileByPath(fn);
                        Loggy.info(LOG_TAG, "removeAutoSave: removed - eventToken[" + eventToken + "] fn[" + fn + "]");
                        return Single.just(true);
                    } catch( Throwable throwable ) {
                        Loggy.errorThrowable(LOG_TAG, "removeAutoSave: failed with exception - eventToken[" + eventToken + "] fn[" + fn + "]", throwable);
                        return Single.just(false);
                    }
                })
                .subscribeOn(this.executor)
                .subscribe(
                        (result) -> {
                            Loggy.info(LOG_TAG, "removeAutoSave: completed - eventToken[" + eventToken + "]");
                        },
                        (err) -> {
                            Loggy.errorThrowable(LOG_TAG, "removeAutoSave: error - eventToken[" + eventToken + "]", err);
                        }
                )
        );
    }

    /**
     * Deletes the whole autosave directory recursively in the background, removing every album's
     * last session; does nothing if the directory does not exist.
     */
    public void clearAutoSaves()
    {
        Loggy.info(LOG_TAG, "clearCache: scheduled");

        SubscriptionBag.add(Single.just(true)
                .flatMap((__) -> {
                    String fn = null;
                    try {
                        fn = this.storage.getCacheSubdirectory(AUTOSAVE_DIR);
                        if( !this.storage.fileExists(fn) ) {
                            return Single.just(false);
                        }

                        FileManager.deleteFileByPath(fn, true);
                        Loggy.info(LOG_TAG, "clearCache: cleared - fn[" + fn + "]");
                        return Single.just(true);
                    } catch( Throwable throwable ) {
                        Loggy.errorThrowable(LOG_TAG, "removeAutoSave: failed with exception - fn[" + fn + "]", throwable);
                        return Single.just(false);
                    }
                })
                .subscribeOn(this.executor)
                .subscribe(
                        (result) -> {
                            Loggy.info(LOG_TAG, "clearCache: completed");
                        },
                        (err) -> {
                            Loggy.errorThrowable(LOG_TAG, "clearCache: error", err);
                        }
                )
        );
    }
}
