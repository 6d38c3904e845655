/*
 * Wraps an Album together with an upload count so the pair can travel between screens as one
 * Serializable value, e.g. CreateAlbumFragment builds one with count 0 before opening a new album.
 * Apart from getUploadCount and getAlbum, the getters forward to the wrapped album, and
 * setAlbumName swaps that album for the result of withName, so every later getter reads the
 * renamed one.
 */
package il.co.eltevik.lupagroupa.album;

import java.io.Serializable;
import java.util.Date;

public class AlbumParameters implements Serializable
{
    private static final long serialVersionUID = 6L;

    private Album mAlbumInfo;
    /**
     * Fixed at construction; a freshly created album gets 0 here.
     */
    private final int mUploadCount;

    public AlbumParameters(Album album, int uploadCount)
    {
        mAlbumInfo = album;
        mUploadCount = uploadCount;
    }

    /**
     * True only when the album is open, the caller owns it, and its skip-friend-start flag is off;
     * any one of these failing makes it read-only.
     */
    public boolean isEditable()
    {
        return mAlbumInfo.isOpen() && mAlbumInfo.isAlbumOwner()
                    && !mAlbumInfo.isSkipFriendStart();
    }

    public Date getCreationDate()
    {
        return mAlbumInfo.getCreationDate();
    }

    public Album getAlbum()
    {
        return mAlbumInfo;
    }

    public String getAlbumName()
    {
        return mAlbumInfo.getName();
    }

    public String getAlbumType()
    {
        return mAlbumInfo.getAlbumType();
    }

    public String getEventToken()
    {
        return mAlbumInfo.getEventToken();
    }

    public int getImageCount()
    {
        return mAlbumInfo.getImageCount();
    }

    public float getMaxImageRatio()
    {
        return mAlbumInfo.getMaxImageRatio();
    }

    public int getMaxImageSize()
    {
        return mAlbumInfo.getMaxImageSize();
    }

    public int getImageMax()
    {
        return mAlbumInfo.getImageMax();
    }

    public int getMaxImageCount(String albumType)
    {
        // Only the exact string "REGULAR" picks the regular cap; null or any other type, e.g.
        // "HAGGADAH", falls back to getImageMax.
        if (albumType == null || !albumType.equals("REGULAR"))
            {
            return mAlbumInfo.getImageMax();
            }
        else
            {
            return mAlbumInfo.getMaxRegularImageCount();
            }
    }

    public int getMidImageSize()
    {
        return mAlbumInfo.getMidImageSize();
    }

    public int getMinImageSize()
    {
        return mAlbumInfo.getMinImageSize();
    }

    public int getUploadCount()
    {
        return mUploadCount;
    }

    public boolean isAlbumOwner()
    {
        return mAlbumInfo.isAlbumOwner();
    }

    public boolean isPublic()
    {
        return mAlbumInfo.isPublic();
    }

    /**
     * An album exists once it holds an image (AlbumStartFragment logs the friend intent only for new ones).
     */
    public boolean isExisting()
    {
        return mAlbumInfo.isStarted();
    }

    public void setAlbumName(String name)
    {
        // Stores whatever withName returns, replacing the reference instead of changing a field of
        // the album.
        mAlbumInfo = mAlbumInfo.withName(name);
    }

    /**
     * Whether friends share the album, each with a part of its own (the gallery source screen's
     * browse button opens the album for them).
     */
    public boolean hasSubAlbums()
    {
        // A share-user count of 0 or below gives false.
        return mAlbumInfo.getShareUserCount() > 0;
    }
}
