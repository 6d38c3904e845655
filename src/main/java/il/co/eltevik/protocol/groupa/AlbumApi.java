package il.co.eltevik.protocol.groupa;

import java.util.Map;

import io.reactivex.rxjava3.core.Single;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import app.net.response.OptionalPayloadResponse;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface AlbumApi
{
	/**
	 * Returns license.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return License
	 */
	@GET("api.aspx?method=license")
	Single<LicenseResponse> getLicense(@HeaderMap Map<String, String> headers,
									   @Query("token") String token);

	/**
	 * Sets user's names, birth date, email and mobile number.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param fname First name
	 * @param lname Last name
	 * @param email Email
	 * @param birthdate Birth date
	 * @param mobile Mobile number
	 * @return Base response
	 */
	@GET("api.aspx?method=setpersonalinfo")
	Single<OptionalPayloadResponse> setPersonalInfo(@HeaderMap Map<String, String> headers,
													@Query("token") String token,
													@Query("fname") String fname,
													@Query("lname") String lname,
													@Query("email") String email,
													@Query("birthdate") String birthdate,
													@Query("mobile") String mobile);

	/**
	 * Returns the amount of items in the shopping cart.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Base response
	 */
	@GET("api.aspx?method=getBasketCount2")
	Single<OptionalPayloadResponse> getBasketCount(@HeaderMap Map<String, String> headers,
												   @Query("token") String token);

	/**
	 * Returns sale settings.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Response
	 */
	@GET("api.aspx?method=salesettings")
	Single<SalePeriodsResponse> getSaleSettings(@HeaderMap Map<String, String> headers,
												@Query("token") String token);

	/**
	 * Returns advert screen.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Response
	 */
	@GET("api.aspx?method=advertscreen")
	Single<ScreenImageResponse> getAdvertScreen(@HeaderMap Map<String, String> headers,
											 @Query("token") String token);

	/**
	 * Registers a new user.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param fname First name
	 * @param lname Last name
	 * @param birthdate Birth date
	 * @param email Email
	 * @param mobile Mobile number
	 * @param pass Password
	 * @param temptoken Temporary token
	 * @param terms Terms flag
	 * @param newsletter Subscribe
	 * @param deep_link Deep link flag
	 * @return User response
	 */
	@GET("api.aspx?method=checkin")
	Single<UserResponse> checkIn(@HeaderMap Map<String, String> headers,
								 @Query("token") String token,
								 @Query("f_name") String fname,
								 @Query("l_name") String lname,
								 @Query("birthdate") String birthdate,
								 @Query("email") String email,
								 @Query("mobile") String mobile,
								 @Query("pass") String pass,
								 @Query("temptoken") String temptoken,
								 @Query("terms") Boolean terms,
								 @Query("newsletter") Boolean newsletter,
								 @Query("deeplink") Boolean deep_link);

	/**
	 * Adds album to basket.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token of the book
	 * @param format Format
	 * @param cover_type Cover type
	 * @param page_type Page type
	 * @param quantity Quantity
	 * @return Event response
	 */
	@GET("api.aspx?method=addAlbumBasket")
	Single<EventResponse> addAlbumToBasket(@HeaderMap Map<String, String> headers,
										   @Query("token") String token,
										   @Query("eventtoken") String event_token,
										   @Query("format") Integer format,
										   @Query("cover_type") Integer cover_type,
										   @Query("page_type") Integer page_type,
										   @Query("quantity") Integer quantity);

	/**
	 * Returns carousel positions.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param support_haggadah True if haggadah cards are supported
	 * @param support_mini_lupa True if mini lupa cards are supported
	 * @param support_tile_card True if tile cards are supported
	 * @param support_mosaic_card True if mosaic cards are supported
	 * @return Response
	 */
	@GET("api.aspx?method=carousel")
	Single<CardsResponse> getCarousel(@HeaderMap Map<String, String> headers, @Query("token") String token,
											  @Query("support_haggadah") boolean support_haggadah,
											  @Query("support_mini_lupa") boolean support_mini_lupa,
											  @Query("support_tile_card") boolean support_tile_card,
											  @Query("support_mosaic_card") boolean support_mosaic_card);

	/**
	 * Registers a new user via third party application.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param platform Third party application's name
	 * @param auth_token Third party application's token
	 * @param temptoken Temporary token
	 * @return User response
	 */
	@GET("api.aspx?method=signupexternal2")
	Single<UserResponse> signUpExternal2(@HeaderMap Map<String, String> headers,
										 @Query("token") String token,
										 @Query("platform") String platform,
										 @Query("auth_token") String auth_token,
										 @Query("temptoken") String temptoken);

	/**
	 * Creates temporary token.
	 *
	 * @param headers Headers
	 * @return User response
	 */
	@GET("api.aspx?method=tempLogin")
	Single<UserResponse> tempLogin(@HeaderMap Map<String, String> headers);

	/**
	 * Marks snapshots operation as complete.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param upload_status Upload status
	 * @param order_Id Order ID
	 * @param op_id Operation ID
	 * @param snapshots_cookie Snapshots cookie
	 * @param use_snapshots_cookie True if cookie is being used
	 * @return Base response
	 */
	@FormUrlEncoded
	@POST("api.aspx?method=uploadsnapshotscomplete")
	Single<OptionalPayloadResponse> uploadSnapshotsComplete(@HeaderMap Map<String, String> headers,
																   @Query("token") String token,
																   @Query("event_token") String event_token,
																   @Query("upload_status") String upload_status,
																   @Field("order_id") String order_Id,
																   @Field("op_id") String op_id,
																   @Field("snapshots_cookie") String snapshots_cookie,
																   @Field("use_snapshots_cookie") boolean use_snapshots_cookie);

	/**
	 * Deletes a given album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Base response
	 */
	@Headers("x-settings-read-sec:120")
	@GET("api.aspx?method=deleteAlbum2")
	Single<OptionalPayloadResponse> deleteAlbum2(@HeaderMap Map<String, String> headers,
												 @Query("token") String token,
												 @Query("event_token") String event_token);

	/**
	 * Returns album progress.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Progress response
	 */
	@GET("api.aspx?method=albumprogress")
	Single<UploadStatusResponse> getAlbumProgress(@HeaderMap Map<String, String> headers,
												  @Query("token") String token,
												  @Query("event_token") String event_token);

	/**
	 * Returns album details.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param sort Sort order
	 * @param image_source Source of the images
	 * @param album_only True if album details are enough
	 * @param show_basket Returns basket information
	 * @param show_friend_basket Returns friends basket information
	 * @param image_ids Image IDs, sent as form data
	 * @return Event response
	 */
	@FormUrlEncoded
	@POST("api.aspx?method=albumsbyeventtoken")
	Single<EventInfoResponse> getAlbumsByEventToken(@HeaderMap Map<String, String> headers,
													@Query("token") String token,
													@Query("event_token") String event_token,
													@Query("sort") String sort,
													@Query("image_source") String image_source,
													@Query("album_only") boolean album_only,
													@Query("show_basket") boolean show_basket,
													@Query("show_friend_basket") boolean show_friend_basket,
													@Field("image_ids") String image_ids);

	/**
	 * Closes album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param album_theme Album theme
	 * @param format Format
	 * @param density Density
	 * @param layout Layout
	 * @param direction Direction
	 * @param is_cover_edited True if user edited the cover
	 * @param flipbook_new Flipbook flag
	 * @param folder_id Folder ID, sent as form data
	 * @param cover_images Cover images, sent as form data
	 * @return Base response
	 */
	@FormUrlEncoded
	@POST("api.aspx?method=closealbum3")
	Single<OptionalPayloadResponse> closeAlbum3(@HeaderMap Map<String, String> headers,
														@Query("token") String token,
														@Query("event_token") String event_token,
														@Query("album_theme") String album_theme,
														@Query("format") String format,
														@Query("density") String density,
														@Query("layout") String layout,
														@Query("direction") String direction,
														@Query("is_cover_edited") boolean is_cover_edited,
														@Query("flipbook_new") boolean flipbook_new,
														@Field("folder_id") String folder_id,
														@Field("cover_images") String cover_images);

	/**
	 * Returns text blocks
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param is_epilog True for epilog, false for prolog
	 * @return Response
	 */
	@GET("api.aspx?method=getepiprotextpage")
	Single<TextBlocksResponse> getEpiProTextPage(@HeaderMap Map<String, String> headers,
														 @Query("token") String token,
														 @Query("event_token") String event_token,
														 @Query("is_epilog") boolean is_epilog);

	/**
	 * Returns available book formats.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Response
	 */
	@GET("api.aspx?method=getbookformats")
	Single<ProductCatalogResponse> getBookFormats(@HeaderMap Map<String, String> headers,
												  @Query("token") String token,
												  @Query("event_token") String event_token);

	/**
	 * Logs out current user's session.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param fcm_token FCM token
	 * @return Base response
	 */
	@GET("api.aspx?method=logout")
	Single<OptionalPayloadResponse> logout(@HeaderMap Map<String, String> headers,
										   @Query("token") String token,
										   @Query("fcm_token") String fcm_token);

	/**
	 * Uploads crash log file.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param description Description
	 * @param log Log file
	 * @return Base response
	 */
	@Multipart
	@POST("uploadLogCrash.aspx")
	Single<OptionalPayloadResponse> uploadLogCrash(@HeaderMap Map<String, String> headers,
												@Query("token") String token,
												@Query("description") String description,
												@Part MultipartBody.Part log);

	/**
	 * Returns friend share information.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param shared_token Shared token
	 * @return Event response
	 */
	@GET("api.aspx?method=friendshareinfo")
	Single<EventInfoResponse2> getFriendShareInfo(@HeaderMap Map<String, String> headers,
												  @Query("token") String token,
												  @Query("shared_token") String shared_token);

	/**
	 * Changes user password.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param current_pass Current password
	 * @param new_pass New password
	 * @return Base response
	 */
	@GET("api.aspx?method=changepass")
	Single<OptionalPayloadResponse> changePass(@HeaderMap Map<String, String> headers,
											   @Query("token") String token,
											   @Query("current_pass") String current_pass,
											   @Query("new_pass") String new_pass);

	/**
	 * Returns background image.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param album_token Album token
	 * @param picture Picture
	 * @param size Size
	 * @param action Action
	 * @return Response
	 */
	@GET("Resources/background.aspx")
	Single<ResponseBody> getBackground(@HeaderMap Map<String, String> headers,
									@Query("token") String token,
									@Query("album_token") String album_token,
									@Query("picture") String picture,
									@Query("size") String size,
									@Query("action") String action);

	/**
	 * Removes user account.
	 *
	 * @param headers Headers
	 * @param token User's token
	 * @param pass User's pass
	 * @param fcm_token FCM token
	 * @return Base response
	 */
	@GET("api.aspx?method=deleteaccount")
	Single<OptionalPayloadResponse> deleteAccount(@HeaderMap Map<String, String> headers,
												  @Query("token") String token,
												  @Query("password") String pass,
												  @Query("fcm_token") String fcm_token);

	/**
	 * Returns the counters.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Counters response
	 */
	@GET("api.aspx?method=getBasketCount2")
	Single<CountersResponse> getCounters(@HeaderMap Map<String, String> headers,
												 @Query("token") String token);

	/**
	 * Logs in a user.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param email Email
	 * @param password Password
	 * @param temptoken Temporary token
	 * @return User response
	 */
	@GET("api.aspx?method=login")
	Single<UserResponse> login(@HeaderMap Map<String, String> headers,
							   @Query("token") String token,
							   @Query("email") String email,
							   @Query("password") String password,
							   @Query("temptoken") String temptoken);

	/**
	 * Deletes a given album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Base response
	 */
	@Headers("x-settings-read-sec:120")
	@GET("api.aspx?method=deleteAlbum")
	Single<OptionalPayloadResponse> deleteAlbum(@HeaderMap Map<String, String> headers,
												@Query("token") String token,
												@Query("event_token") String event_token);

	/**
	 * Returns epilog or prolog preview.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param is_epilog True for epilog, false for prolog
	 * @param data Page data, sent as form data
	 * @return Response
	 */
	@FormUrlEncoded
	@POST("epipropreview.aspx")
	Single<Response<ResponseBody>> getEpiProPreview(@HeaderMap Map<String, String> headers,
													@Query("token") String token,
													@Query("event_token") String event_token,
													@Query("is_epilog") boolean is_epilog,
													@Field("data") String data);

	/**
	 * Sets the cover image.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param img_name Image name
	 * @return Base response
	 */
	@GET("api.aspx?method=setcover")
	Single<OptionalPayloadResponse> setCover(@HeaderMap Map<String, String> headers,
											 @Query("token") String token,
											 @Query("event_token") String event_token,
											 @Query("image_name") String img_name);

	/**
	 * Approve friendship.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param master_token Master token
	 * @return Base response
	 */
	@GET("api.aspx?method=friendapproved")
	Single<OptionalPayloadResponse> friendApproved(@HeaderMap Map<String, String> headers,
												   @Query("token") String token,
												   @Query("event_token") String event_token,
												   @Query("master_token") String master_token);

	/**
	 * Returns friend list.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Friend response
	 */
	@GET("api.aspx?method=friendlist")
	Single<FriendGroupsResponse> getFriendList(@HeaderMap Map<String, String> headers,
											 @Query("token") String token,
											 @Query("event_token") String event_token);

	/**
	 * Logs in a user.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param email Login email
	 * @param password Login password
	 * @param temptoken Temporary token
	 * @return User response
	 */
	@GET("api.aspx?method=login2")
	Single<UserResponse> login2(@HeaderMap Map<String, String> headers,
								@Query("token") String token,
								@Query("email") String email,
								@Query("password") String password,
								@Query("temptoken") String temptoken);

	/**
	 * Returns present banner.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Banner response
	 */
	@GET("api.aspx?method=present")
	Single<BannerResponse> getPresent(@HeaderMap Map<String, String> headers,
										   @Query("token") String token);

	/**
	 * Saves the cover on closing the album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param force True if server should overwrite the existing data
	 * @param creation_time Last known creation time
	 * @param folder_id Folder ID, sent as form data
	 * @param cover_images Cover images, sent as form data
	 * @return Base response
	 */
	@FormUrlEncoded
	@POST("api.aspx?method=closealbumsavecover")
	Single<OptionalPayloadResponse> closeAlbumSaveCover(@HeaderMap Map<String, String> headers,
											 		   @Query("token") String token,
											 		   @Query("event_token") String event_token,
											 		   @Query("force") boolean force,
											 		   @Query("creation_time") String creation_time,
											 		   @Field("folder_id") String folder_id,
											 		   @Field("cover_images") String cover_images);

	/**
	 * Uploads log file.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param description Description
	 * @param log Log file
	 * @return Base response
	 */
	@Multipart
	@POST("uploadLog.aspx")
	Single<OptionalPayloadResponse> uploadLog(@HeaderMap Map<String, String> headers,
											   @Query("token") String token,
											   @Query("description") String description,
											   @Part MultipartBody.Part log);

	/**
	 * Returns available themes on closing the album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Catalog response
	 */
	@GET("api.aspx?method=closealbumthemes")
	Single<CatalogResponse> closeAlbumThemes(@HeaderMap Map<String, String> headers,
										  @Query("token") String token,
										  @Query("event_token") String event_token);

	/**
	 * Returns available theme categories.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Theme categories response
	 */
	@GET("api.aspx?method=albumthemescategories")
	Single<CatalogResponse> getAlbumThemesCategories(@HeaderMap Map<String, String> headers,
                                     		@Query("token") String token,
                                     		@Query("event_token") String event_token);

	/**
	 * Returns user personal information.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Personal info response
	 */
	@GET("api.aspx?method=getpersonalinfo")
	Single<UserProfileResponse> getPersonalInfo(@HeaderMap Map<String, String> headers,
													@Query("token") String token);

	/**
	 * Returns product description.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_type Event type
	 * @return Product description
	 */
	@GET("api.aspx?method=getproddesc")
	Single<TextResponse> getProductDescription(@HeaderMap Map<String, String> headers,
														@Query("token") String token,
														@Query("event_type") String event_type);

	/**
	 * Removes the given images.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param image_ids Image IDs, sent as form data
	 * @param use_deleter Use deleter
	 * @return Base response
	 */
	@FormUrlEncoded
	@POST("api.aspx?method=deleteimages")
	Single<OptionalPayloadResponse> deleteImages(@HeaderMap Map<String, String> headers,
												 @Query("token") String token,
												 @Query("event_token") String event_token,
												 @Field("image_ids") String image_ids,
												 @Query("use_deleter") boolean use_deleter);

	/**
	 * Deletes text blocks.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param is_epilog True for epilog, false for prolog
	 * @param force Force delete
	 * @param creation_time Creation time to match
	 * @return Base response
	 */
	@GET("api.aspx?method=deleteepiprotextpage")
	Single<OptionalPayloadResponse> deleteEpiProTextPage(@HeaderMap Map<String, String> headers,
														 @Query("token") String token,
														 @Query("event_token") String event_token,
														 @Query("is_epilog") boolean is_epilog,
														 @Query("force") boolean force,
														 @Query("creation_time") String creation_time);

	/**
	 * Uploads image and its thumbnail.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token  Event token
	 * @param image_id Image ID
	 * @param api API flag
	 * @param image_text Image text
	 * @param date_taken Date taken
	 * @param jpeg_quality JPEG quality
	 * @param img_data_array Image part
	 * @param thumbnail_data_array Thumbnail part
	 * @return Event file response
	 */
	@Multipart
	@POST("upload.aspx?filter=false")
	Single<AlbumImageResponse> uploadImage(@HeaderMap Map<String, String> headers,
							 @Query("token") String token,
							 @Query("event_token") String event_token,
							 @Query("image_id") String image_id,
							 @Query("api") String api,
							 @Query("image_text") String image_text,
							 @Query("date_taken") String date_taken,
							 @Query("jpeg_quality") int jpeg_quality,
							 @Part MultipartBody.Part img_data_array,
							 @Part MultipartBody.Part thumbnail_data_array);

	/**
	 * Returns album image.
	 *
	 * @param headers Headers
	 * @param event_token Event token
	 * @param img_name Image name
	 * @param size Type
	 * @param token Access token
	 * @return Image file response
	 */
	@GET("img.aspx")
	Single<ResponseBody> getImage(@HeaderMap Map<String, String> headers,
							 @Query("event_token") String event_token,
							 @Query("picture") String img_name,
							 @Query("type") String size,
							 @Query("token") String token);

	/**
	 * Registers a new user via third party application.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param platform Third party application's name
	 * @param auth_token Third party application's token
	 * @param temptoken Temporary token
	 * @return User response
	 */
	@GET("api.aspx?method=signupexternal")
	Single<UserResponse> signUpExternal(@HeaderMap Map<String, String> headers,
										@Query("token") String token,
										@Query("platform") String platform,
										@Query("auth_token") String auth_token,
										@Query("temptoken") String temptoken);

	/**
	 * Returns album themes.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param format Format through which to filter
	 * @param cover_family Cover family
	 * @param direction Direction
	 * @param layout Layout
	 * @return Catalog response
	 */
	@GET("api.aspx?method=albumthemes3")
	Single<CatalogResponse> getAlbumThemes3(@HeaderMap Map<String, String> headers,
                                  @Query("token") String token,
                                  @Query("event_token") String event_token,
                                  @Query("format") String format,
                                  @Query("cover_family") String cover_family,
                                  @Query("direction") String direction,
                                  @Query("layout") String layout);

	/**
	 * Friend request.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param shared_token Shared token
	 * @return Event link response
	 */
	@GET("api.aspx?method=friendrequest")
	Single<EventLinkResponse> friendRequest(@HeaderMap Map<String, String> headers,
											@Query("token") String token,
											@Query("shared_token") String shared_token);

	/**
	 * Delete friendship.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param master_token Master token
	 * @return Base response
	 */
	@GET("api.aspx?method=frienddelete")
	Single<OptionalPayloadResponse> friendDelete(@HeaderMap Map<String, String> headers,
												@Query("token") String token,
												@Query("event_token") String event_token,
												@Query("master_token") String master_token);

	/**
	 * Returns the body at the given URL.
	 *
	 * @param url Full URL
	 * @return Response body
	 */
	@GET
	Single<ResponseBody> getByUrl(@Url String url);

	/**
	 * Reopens the album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Base response
	 */
	@GET("api.aspx?method=reopenalbum")
	Single<OptionalPayloadResponse> reopenAlbum(@HeaderMap Map<String, String> headers,
												@Query("token") String token,
												@Query("event_token") String event_token);

	/**
	 * Updates album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param album_name Album name
	 * @param flipbook_new Flipbook flag
	 * @param force Force update
	 * @param no_resp No response option
	 * @return Base response
	 */
	@GET("api.aspx?method=updatealbum")
	Single<OptionalPayloadResponse> updateAlbum(@HeaderMap Map<String, String> headers,
						   @Query("token") String token,
						   @Query("event_token") String event_token,
						   @Query("album_name") String album_name,
						   @Query("flipbook_new") boolean flipbook_new,
						   @Query("force") boolean force,
						   @Query("no_resp") boolean no_resp);

	/**
	 * Updates album by event type.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_type Event type
	 * @param album_name Album name
	 * @param flipbook_new Flipbook flag
	 * @return Book list response
	 */
	@GET("api.aspx?method=updatealbum")
	Single<BookListResponse> updateAlbumByType(@HeaderMap Map<String, String> headers,
                            	  @Query("token") String token,
                            	  @Query("event_type") String event_type,
                            	  @Query("album_name") String album_name,
                            	  @Query("flipbook_new") boolean flipbook_new);

	/**
	 * Returns new token.
	 *
	 * @param headers Headers
	 * @param token Old token
	 * @return New token
	 */
	@GET("api.aspx?method=refreshtoken")
	Single<SingleStringResponse> refreshToken(@HeaderMap Map<String, String> headers,
											  @Query("token") String token);

	/**
	 * Changes friend link.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param link_type Link type
	 * @return Base response
	 */
	@GET("api.aspx?method=friendchange")
	Single<OptionalPayloadResponse> friendChange(@HeaderMap Map<String, String> headers,
                                		@Query("token") String token,
                                		@Query("event_token") String event_token,
                                		@Query("link_type") String link_type);

	/**
	 * Saves theme.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param album_theme Theme
	 * @param flipbook_new Flipbook flag
	 * @param force Force save
	 * @param no_resp No response option
	 * @param creation_time Creation time to match
	 * @return Smartbook response
	 */
	@GET("editor.aspx?method=savetheme")
	Single<SmartbookResponse> saveTheme(@HeaderMap Map<String, String> headers,
									   @Query("token") String token,
									   @Query("event_token") String event_token,
									   @Query("album_theme") String album_theme,
									   @Query("flipbook_new") boolean flipbook_new,
									   @Query("force") boolean force,
									   @Query("no_resp") boolean no_resp,
									   @Query("creation_time") String creation_time);

	/**
	 * Saves text blocks.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param is_epilog True for epilog, false for prolog
	 * @param force Force save
	 * @param creation_time Creation time to match
	 * @param page_data Page data, sent as form data
	 * @return Base response
	 */
	@FormUrlEncoded
	@POST("api.aspx?method=saveepiprotextpage")
	Single<OptionalPayloadResponse> saveEpiProTextPage(@HeaderMap Map<String, String> headers,
													   @Query("token") String token,
													   @Query("event_token") String event_token,
													   @Query("is_epilog") boolean is_epilog,
													   @Query("force") boolean force,
													   @Query("creation_time") String creation_time,
													   @Field("data") String page_data);

	/**
	 * Returns the postcard dialog.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param anonymous Anonymous flag
	 * @return Response
	 */
	@GET("api.aspx?method=postcarddialog")
	Single<PromoDialogResponse> getPostcardDialog(@HeaderMap Map<String, String> headers,
												  @Query("token") String token,
												  @Query("anonymous") boolean anonymous);

	/**
	 * Updates the tree.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param force Force update
	 * @param tree_len Tree length
	 * @param tree Tree, sent as form data
	 * @param stack Stack, sent as form data
	 * @param delete_images_ext Images to remove, sent as form data
	 * @param delete_image_ids Image IDs to remove, sent as form data
	 * @param use_deleter Use deleter
	 * @return Creation time response
	 */
	@FormUrlEncoded
	@POST("editor.aspx?method=updatetree3")
	Single<CreationTimeResponse> updateTree3(@HeaderMap Map<String, String> headers,
                              	@Query("token") String token,
                              	@Query("event_token") String event_token,
                              	@Query("force") boolean force,
                              	@Query("treeLen") int tree_len,
                              	@Field("tree") String tree,
                              	@Field("stack") String stack,
                              	@Field("delete_images_ext") String delete_images_ext,
                              	@Field("delete_image_ids") String delete_image_ids,
                              	@Query("use_deleter") boolean use_deleter);

	/**
	 * Marks snapshots operation as complete.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param upload_status Upload status
	 * @param order_Id Order ID
	 * @param op_id Operation ID
	 * @param snapshots_cookie Snapshots cookie, sent as form data
	 * @param use_snapshots_cookie True if cookie is being used
	 * @return Base response
	 */
	@FormUrlEncoded
	@POST("api.aspx?method=uploadsnapshotscomplete2")
	Single<OptionalPayloadResponse> uploadSnapshotsComplete2(@HeaderMap Map<String, String> headers,
																   @Query("token") String token,
																   @Query("event_token") String event_token,
																   @Query("upload_status") String upload_status,
																   @Query("order_id") String order_Id,
																   @Query("op_id") String op_id,
																   @Field("snapshots_cookie") String snapshots_cookie,
																   @Query("use_snapshots_cookie") boolean use_snapshots_cookie);

	/**
	 * Uploads the snapshot.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param orderID Order ID
	 * @param op_id Operation ID
	 * @param flow Flow
	 * @param use_snapshots_cookie True if cookie is being used
	 * @param spread_index Index of the spread
	 * @param spread_side Side of the spread
	 * @param file_name File name
	 * @param file_array File part
	 * @return Base response
	 */
	@Multipart
	@POST("UploadSnapshots.aspx")
	Single<OptionalPayloadResponse> uploadSnapshots(@HeaderMap Map<String, String> headers,
												   @Query("token") String token,
												   @Query("event_token") String event_token,
												   @Query("orderID") String orderID,
												   @Query("op_id") String op_id,
												   @Query("flow") String flow,
												   @Query("use_snapshots_cookie") boolean use_snapshots_cookie,
												   @Query("spread_index") int spread_index,
												   @Query("spread_side") String spread_side,
												   @Query("file_name") String file_name,
												   @Part MultipartBody.Part file_array);

	/**
	 * Returns available theme categories.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param format Format through which to filter
	 * @param cover_family Cover family
	 * @param direction Direction
	 * @param layout Layout
	 * @return Theme categories response
	 */
	@GET("api.aspx?method=albumthemescategories")
	Single<CatalogResponse> getAlbumThemesCategoriesByFormat(@HeaderMap Map<String, String> headers,
												   			@Query("token") String token,
												   			@Query("event_token") String event_token,
												   			@Query("format") String format,
												   			@Query("cover_family") String cover_family,
												   			@Query("direction") String direction,
												   			@Query("layout") String layout);

	/**
	 * Requests album editing.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Base response
	 */
	@GET("api.aspx?method=requesteditalbum")
	Single<OptionalPayloadResponse> requestEditAlbum(@HeaderMap Map<String, String> headers,
													 @Query("token") String token,
													 @Query("event_token") String event_token);

	/**
	 * Returns tree layouts.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param image_list Image list flag
	 * @param action Action
	 * @return Smartbook response
	 */
	@GET("editor.aspx?method=gettreelayouts3")
	Single<FlipBookTreeResponse> getTreeLayouts3(@HeaderMap Map<String, String> headers,
								@Query("token") String token,
								@Query("event_token") String event_token,
								@Query("image_list") boolean image_list,
								@Query("action") String action);

	/**
	 * Sets text to the image.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param img_name Image name
	 * @param img_text Image text
	 * @return Event image response
	 */
	@GET("api.aspx?method=settext")
	Single<AlbumImageResponse2> setText(@HeaderMap Map<String, String> headers,
										@Query("token") String token,
										@Query("event_token") String event_token,
										@Query("image_name") String img_name,
										@Query("image_text") String img_text);

	/**
	 * Returns album preview.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Preview response
	 */
	@GET("api.aspx?method=albumpreview2")
	Single<PreviewListResponse> getAlbumPreview2(@HeaderMap Map<String, String> headers,
												 @Query("token") String token,
												 @Query("event_token") String event_token);

	/**
	 * Returns album details without image IDs.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param sort Sort order
	 * @param image_source Source of the images
	 * @param album_only True if album details are enough
	 * @param show_basket Returns basket information
	 * @param show_friend_basket Returns friends basket information
	 * @return Event response
	 */
	@GET("api.aspx?method=albumsbyeventtoken")
	Single<EventInfoResponse> getAlbumsByEventTokenNoImages(@HeaderMap Map<String, String> headers,
															   @Query("token") String token,
															   @Query("event_token") String event_token,
															   @Query("sort") String sort,
															   @Query("image_source") String image_source,
															   @Query("album_only") boolean album_only,
															   @Query("show_basket") boolean show_basket,
															   @Query("show_friend_basket") boolean show_friend_basket);

	/**
	 * Forgotten password.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param email Email
	 * @return Base response
	 */
	@GET("api.aspx?method=passReminder")
	Single<OptionalPayloadResponse> passReminder(@HeaderMap Map<String, String> headers,
												 @Query("token") String token,
												 @Query("email") String email);

	/**
	 * Updates user's FCM token.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param device_token Device token
	 * @return Base response
	 */
	@GET("api.aspx?method=updatefcmtoken")
	Single<OptionalPayloadResponse> updateFcmToken(@HeaderMap Map<String, String> headers,
												   @Query("token") String token,
												   @Query("device_token") String device_token);

	/**
	 * Checks whether user has any books.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Boolean response
	 */
	@GET("api.aspx?method=checkbookexists")
	Single<BooleanResponse> checkBookExists(@HeaderMap Map<String, String> headers,
													@Query("token") String token);
	/**
	 * Returns accept screen.
	 *
	 * @param headers Headers
	 * @return App config response
	 */
	@GET("api.aspx?method=acceptscreen")
	Single<AppConfigResponse> getAcceptScreen(@HeaderMap Map<String, String> headers);

	/**
	 * Returns user's albums.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param resp Response type
	 * @return Item list response
	 */
	@GET("api.aspx?method=useralbums")
	Single<ItemListResponse> getUserAlbums(@HeaderMap Map<String, String> headers,
                         		  @Query("token") String token,
                         		  @Query("resp") String resp);

	/**
	 * Returns book covers.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param cover_theme Cover theme
	 * @param format Format through which to filter
	 * @param direction Direction
	 * @param layout Layout
	 * @return Validator response
	 */
	@GET("api.aspx?method=getbookcovers")
	Single<BookTreeValidator> getBookCovers(@HeaderMap Map<String, String> headers,
                                  			 @Query("token") String token,
                                  			 @Query("event_token") String event_token,
                                  			 @Query("cover_theme") String cover_theme,
                                  			 @Query("format") String format,
                                  			 @Query("direction") String direction,
                                  			 @Query("layout") String layout);

	/**
	 * Returns an invite.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param link_type Link type
	 * @return String response
	 */
	@GET("api.aspx?method=friendinvite")
	Single<StringResponse> friendInvite(@HeaderMap Map<String, String> headers,
								  @Query("token") String token,
                                  @Query("event_token") String event_token,
                                  @Query("link_type") String link_type);

	/**
	 * Forgotten password.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param email Email
	 * @return Base response
	 */
	@GET("api.aspx?method=passReminder2")
	Single<OptionalPayloadResponse> passReminder2(@HeaderMap Map<String, String> headers,
												  @Query("token") String token,
												  @Query("email") String email);

	/**
	 * Removes a given image.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param img_name Image name
	 * @param use_deleter Use deleter
	 * @return Base response
	 */
	@GET("api.aspx?method=deleteimage")
	Single<OptionalPayloadResponse> deleteImage(@HeaderMap Map<String, String> headers,
												@Query("token") String token,
												@Query("event_token") String event_token,
												@Query("image_name") String img_name,
												@Query("use_deleter") boolean use_deleter);

	/**
	 * Changes album type.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param event_type Event type
	 * @return Base response
	 */
	@GET("api.aspx?method=changealbumtype")
	Single<OptionalPayloadResponse> changeAlbumType(@HeaderMap Map<String, String> headers,
												   @Query("token") String token,
												   @Query("event_token") String event_token,
												   @Query("event_type") String event_type);

	/**
	 * Sign up.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param fname First name
	 * @param lname Last name
	 * @param birthdate Birth date
	 * @param email Email
	 * @param mobile Mobile number
	 * @param pass Password
	 * @param temptoken Temporary token
	 * @param terms Terms flag
	 * @param newsletter Subscribe
	 * @param deep_link Deep link flag
	 * @return User response
	 */
	@GET("api.aspx?method=checkin2")
	Single<UserResponse> checkIn2(@HeaderMap Map<String, String> headers,
								  @Query("token") String token,
								  @Query("f_name") String fname,
								  @Query("l_name") String lname,
								  @Query("birthdate") String birthdate,
								  @Query("email") String email,
								  @Query("mobile") String mobile,
								  @Query("pass") String pass,
								  @Query("temptoken") String temptoken,
								  @Query("terms") Boolean terms,
								  @Query("newsletter") Boolean newsletter,
								  @Query("deeplink") Boolean deep_link);

	/**
	 * Duplicates a given album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return String response
	 */
	@Headers("x-settings-read-sec:240")
	@GET("api.aspx?method=duplicateAlbum")
	Single<StringResponse2> duplicateAlbum(@HeaderMap Map<String, String> headers,
														@Query("token") String token,
														@Query("event_token") String event_token);

	/**
	 * Checks the creation time.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param creation_time Creation time to match
	 * @return Base response
	 */
	@GET("editor.aspx?method=checkdate")
	Single<OptionalPayloadResponse> checkDate(@HeaderMap Map<String, String> headers,
							 				@Query("token") String token,
							 				@Query("event_token") String event_token,
							 				@Query("creation_time") String creation_time);

	/**
	 * Destroys friendship.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Base response
	 */
	@GET("api.aspx?method=frienddestroy")
	Single<OptionalPayloadResponse> friendDestroy(@HeaderMap Map<String, String> headers,
												@Query("token") String token,
												@Query("event_token") String event_token);

	/**
	 * Returns book covers on closing the album.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Validator response
	 */
	@GET("api.aspx?method=closealbumbookcovers")
	Single<BookTreeValidator> closeAlbumBookCovers(@HeaderMap Map<String, String> headers,
                              					  @Query("token") String token,
                               					  @Query("event_token") String event_token);

	/**
	 * Returns albums preview.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Preview response
	 */
	@GET("api.aspx?method=albumspreview2")
	Single<PreviewListResponse> getAlbumsPreview2(@HeaderMap Map<String, String> headers,
												  @Query("token") String token);

	/**
	 * Returns album texts.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @return Style response
	 */
	@GET("api.aspx?method=albumtexts")
	Single<StyledTextsResponse> getAlbumTexts(@HeaderMap Map<String, String> headers,
												 @Query("token") String token);
	/**
	 * Removes user account.
	 *
	 * @param headers Headers
	 * @param token User's token
	 * @param password User's password
	 * @param fcm_token FCM token
	 * @return Base response
	 */
	@GET("api.aspx?method=deleteaccount2")
	Single<OptionalPayloadResponse> deleteAccount2(@HeaderMap Map<String, String> headers,
											  @Query("token") String token,
											  @Query("password") String password,
											  @Query("fcm_token") String fcm_token);

	/**
	 * Returns a smartbook.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @return Info response
	 */
	@GET("api.aspx?method=smartbook")
	Single<BookInfoResponse> getSmartBook(@HeaderMap Map<String, String> headers,
										  @Query("token") String token,
										  @Query("event_token") String event_token);
	/**
	 * Prepares the order.
	 *
	 * @param headers Headers
	 * @param token Access token
	 * @param event_token Event token
	 * @param flow Flow
	 * @return Op id response
	 */
	@POST("api.aspx?method=prepareOrder")
	Single<OpIdResponse> prepareOrder(@HeaderMap Map<String, String> headers,
										@Query("token") String token,
										@Query("event_token") String event_token,
										@Query("flow") String flow);
}
