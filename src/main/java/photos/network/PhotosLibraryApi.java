package photos.network;

import java.util.List;

import io.reactivex.rxjava3.core.Single;

import validation.o_2;
import validation.t_2;

/**
 * Every call takes the complete header value, "Bearer " plus the token, as built by
 * GooglePhotosProtocol.bearerToken.
 */
public interface PhotosLibraryApi {
    @o_2("v1/mediaItems:search")
    Single<MediaItemsPage> searchMediaItems(@nr.i_2("Authorization") String authorization, @nr.a_2 MediaSearchRequest request);

    @nr.f_2("v1/mediaItems:batchGet")
    Single<MediaItemResults> batchGetMediaItems(@nr.i_2("Authorization") String authorization, @t_2("mediaItemIds") List<String> ids);

    @nr.f_2("v1/sharedAlbums")
    Single<AlbumListResponse> listSharedAlbums(@nr.i_2("Authorization") String authorization, @t_2("pageSize") Integer pageSize, @t_2("pageToken") String pageToken);

    @nr.f_2("v1/albums")
    Single<AlbumListResponse> listAlbums(@nr.i_2("Authorization") String authorization, @t_2("pageSize") Integer pageSize, @t_2("pageToken") String pageToken);
}
