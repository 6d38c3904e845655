/*
 * Turns a ProductSpec from the product configuration response into a serializable snapshot of tile
 * settings: limits, image and physical sizes, currency, stock flag, price tiers for tiles and for
 * frames, frame styles and quantity-based advert messages. The spec constructor converts each
 * protocol entry into a nested AdvertMessage, Price or TileType. The copy constructor rebuilds
 * those through their own copy constructors, so a copy owns separate lists and elements. The
 * gallery limit is the one field with a setter, and it starts equal to the basket limit.
 */
package il.co.eltevik.lupagroupa.tiles;

import il.co.eltevik.protocol.groupa.ProductConfigResponse;
import il.co.eltevik.protocol.groupa.ProductConfigResponse.FrameStyle;
import il.co.eltevik.protocol.groupa.ProductConfigResponse.PriceTier;
import il.co.eltevik.protocol.groupa.ProductConfigResponse.ProductSpec;
import il.co.eltevik.protocol.groupa.ProductConfigResponse.StockInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class TilesParameters implements Serializable{

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7;

	/**
	 * Advert text tied to a quantity range given by min and max quantity, copied from the protocol
	 * advert or from another instance.
	 */
	public static class AdvertMessage implements Serializable{

		private static final long serialVersionUID = 1;
		private int mMinQuantity;
		private int mMaxQuantity;
		private String mMessage;

		public AdvertMessage(AdvertMessage advertMessage){
			mMinQuantity = advertMessage.mMinQuantity;
			mMaxQuantity = advertMessage.mMaxQuantity;
			mMessage = advertMessage.mMessage;
		}
		public AdvertMessage(ProductConfigResponse.AdvertMessage advert) {
			mMinQuantity = advert.getMinQuantity();
			mMaxQuantity = advert.getMaxQuantity();
			mMessage = advert.getMessage();
		}

		public int getMaxQuantity(){
			return mMaxQuantity;
		}
		public String getMessage(){
			return mMessage;
		}
		public int getMinQuantity(){
			return mMinQuantity;
		}
	}
	/**
	 * One price tier: a unit price for the quantity range from min to max, built from a protocol
	 * PriceTier or copied from another Price.
	 */
	public static class Price implements Serializable{

		private static final long serialVersionUID = 1;
		private int mMinQuantity;
		private int mMaxQuantity;
		private float mUnitPrice;

		public Price(Price price){
			mMinQuantity = price.mMinQuantity;
			mMaxQuantity = price.mMaxQuantity;
			mUnitPrice = price.mUnitPrice;
		}
		public Price(PriceTier priceTier) {
			mMinQuantity = priceTier.getMinQuantity();
			mMaxQuantity = priceTier.getMaxQuantity();
			mUnitPrice = priceTier.getUnitPrice();
		}

		public int getMaxQuantity(){
			return mMaxQuantity;
		}
		public int getMinQuantity(){
			return mMinQuantity;
		}
		public float getUnitPrice(){
			return mUnitPrice;
		}
	}
	/**
	 * Display settings for one frame style: colors for the frame, front, right and bottom sides,
	 * plus title, text, and the border, material and filter codes that the is-methods test.
	 */
	public static class TileType implements Serializable{

		private static final long serialVersionUID = 1;

		private String mFrameColor;
		private String mDisplayText;
		private String mTitle;
		private String mBorder;
        private String mMaterial;
		private  String mFrontColor;
		private String mRightSideColor;
		private String mBottomSideColor;
		private String mFilter;

		public TileType(TileType tileType){
			mFrameColor = tileType.mFrameColor;
			mDisplayText = tileType.mDisplayText;
			mTitle = tileType.mTitle;
			mBorder = tileType.mBorder;
			mFrontColor = tileType.mFrontColor;
			mRightSideColor = tileType.mRightSideColor;
			mBottomSideColor = tileType.mBottomSideColor;
			mMaterial = tileType.mMaterial;
			mFilter = tileType.mFilter;
		}
		public TileType(FrameStyle frameStyle) {
			mFrameColor = frameStyle.getFrameColor();
			mDisplayText = frameStyle.getDisplayText();
			mTitle = frameStyle.getTitle();
			mBorder = frameStyle.getBorder();
			mFilter = frameStyle.getFilter();
			mFrontColor = frameStyle.getFrontColor();
			mRightSideColor = frameStyle.getRightSideColor();
			mBottomSideColor = frameStyle.getBottomSideColor();
			mMaterial = frameStyle.getMaterial();
		}

		public String getBottomSideColor() {
			return mBottomSideColor;
		}

		public String getDisplayText() {
			return mDisplayText;
		}

		public String getFrameColor() {
			return mFrameColor;
		}

		public String getFrontColor() {
			return mFrontColor;
		}

		public String getRightSideColor() {
			return mRightSideColor;
		}

		public String getTitle() {
			return mTitle;
		}

		/**
		 * True only when the material is exactly "frame"; the match is case-sensitive and the
		 * field must be non-null.
		 */
		public boolean isFrameMaterial(){
			return mMaterial.equals("frame");
		}
		/**
		 * True only for the exact filter code "bw".
		 */
		public boolean isBlackAndWhiteFilter(){
			return mFilter.equals("bw");
		}
		/**
		 * True only for the exact border code "passe-partout".
		 */
		public boolean isPassepartoutBorder(){
			return mBorder.equals("passe-partout");
		}

	}
	private float mBleedSize;
	private String mCurrencyCode;
	private String mCurrencySign;
	private int mImageSize;
	private int mMinImageSize;
	/**
	 * Basket and total limits come straight from the spec's tiles limit and total tiles limit.
	 */
	private int mBasketLimit;
	private int mTotalLimit;
	private int mGalleryLimit;
	private float mFrameWidthSize;
	private float mPassepartoutSize;
	private float mTileSize;
	private boolean mIsInStock;
	private ArrayList<TileType> mTileTypes;
	private ArrayList<AdvertMessage> mAdvertMessages;
	private ArrayList<Price> mPrices;
	private ArrayList<Price> mFramePrices;
	private String mTilesAboutDescription;

	public TilesParameters(ProductSpec productSpec){
		mBasketLimit = productSpec.getTilesLimit();
		mTotalLimit = productSpec.getTotalTilesLimit();
		// The gallery limit starts at the basket limit; setGalleryLimit can change it later
		// without touching the basket limit.
		mGalleryLimit = mBasketLimit;
		mImageSize = productSpec.getImageSize();
		mMinImageSize = productSpec.getMinImageSize();
		mBleedSize = productSpec.getBleedSize();
		mFrameWidthSize = productSpec.getFrameWidthSize();
		mCurrencyCode = productSpec.getCurrencyCode();
		mCurrencySign = productSpec.getCurrencySign();
		mPassepartoutSize = productSpec.getPassepartoutSize();
		mTileSize = productSpec.getTileSize();
		mIsInStock = productSpec.isInStock();
        mTilesAboutDescription = productSpec.getTilesAboutDescription();
		// Each list is created before the null check, so a spec with no prices, frame prices,
		// stock or adverts yields empty lists rather than null. The copy constructor calls size()
		// on these lists and depends on this.
		mPrices = new ArrayList<TilesParameters.Price>();
		if (productSpec.getPrices() != null){
			ArrayList<PriceTier> prices = productSpec.getPrices();
			for (PriceTier priceTier: prices){
				mPrices.add(new Price(priceTier));
			}
		}
		mFramePrices = new ArrayList<TilesParameters.Price>();
		if (productSpec.getPricesFrames() != null){
			ArrayList<PriceTier> prices = productSpec.getPricesFrames();
			for (PriceTier priceTier: prices){
				mFramePrices.add(new Price(priceTier));
			}
		}
		mTileTypes = new ArrayList<TilesParameters.TileType>();
		// Tile types come from the stock items, one per frame style, in stock order; with no stock
		// the list stays empty.
		StockInfo stock = productSpec.getStock();
		if (stock != null){
			ArrayList<FrameStyle> frames = stock.getItems();
			for (FrameStyle frameStyle: frames){
				mTileTypes.add(new TileType(frameStyle));
			}
		}

		ArrayList<ProductConfigResponse.AdvertMessage> advertList = productSpec.getAdvert();
		mAdvertMessages = new ArrayList<TilesParameters.AdvertMessage>();
		if (advertList != null) {
			for (ProductConfigResponse.AdvertMessage advertMessage : productSpec.getAdvert()) {
				mAdvertMessages.add(new AdvertMessage(advertMessage));
			}
		}
	}
	
	/**
	 * Deep-copies the four lists: each Price, TileType and AdvertMessage is rebuilt, so editing
	 * the copy's lists or elements leaves the source unchanged. The source's current gallery limit
	 * is carried over, not reset to its basket limit.
	 */
	public TilesParameters(TilesParameters tilesParameters){
		mBasketLimit = tilesParameters.mBasketLimit;
		mTotalLimit = tilesParameters.mTotalLimit;
		mGalleryLimit = tilesParameters.mGalleryLimit;
		mImageSize = tilesParameters.mImageSize;
		mMinImageSize = tilesParameters.mMinImageSize;
		mBleedSize = tilesParameters.mBleedSize;
		mCurrencyCode = tilesParameters.mCurrencyCode;
		mCurrencySign = tilesParameters.mCurrencySign;
		mFrameWidthSize = tilesParameters.mFrameWidthSize;
		mPassepartoutSize = tilesParameters.mPassepartoutSize;
		mTileSize = tilesParameters.mTileSize;
		mIsInStock = tilesParameters.mIsInStock;
		mPrices = new ArrayList<TilesParameters.Price>(tilesParameters.mPrices.size());
		mTilesAboutDescription = tilesParameters.mTilesAboutDescription;
		for (Price price: tilesParameters.mPrices){
			mPrices.add(new Price(price));
		}
		mFramePrices = new ArrayList<TilesParameters.Price>(tilesParameters.mFramePrices.size());
		for (Price price: tilesParameters.mFramePrices){
			mFramePrices.add(new Price(price));
		}
		mTileTypes = new ArrayList<TilesParameters.TileType>(tilesParameters.mTileTypes.size());
		for (TileType tileType: tilesParameters.mTileTypes){
			mTileTypes.add(new TileType(tileType));
		}
		mAdvertMessages = new ArrayList<TilesParameters.AdvertMessage>(tilesParameters.mAdvertMessages.size());
		for (AdvertMessage advertMessage: tilesParameters.mAdvertMessages){
			mAdvertMessages.add(new AdvertMessage(advertMessage));
		}
	}
	
	/**
	 * Returns the internal list, as do the other list getters; callers that change it change this
	 * object.
	 */
	public ArrayList<AdvertMessage> getAdvertMessages() {
		return mAdvertMessages;
	}

	public int getBasketLimit() {
		return mBasketLimit;
	}
	
	/**
	 * Example: a bleed of 0.3 and a tile size of 20 give 1 - 0.6 / 20 = 0.97. Float division means
	 * a tile size of zero yields negative infinity, or NaN when the bleed is also zero, instead of
	 * an exception.
	 */
	public float getContentRatio(){
		return 1 - (mBleedSize * 2) / mTileSize;  //Ratio between what'll be seen by the user and the actual tile size (including bleed)
	}
	
	public float getBleedSize() {
		return mBleedSize;
	}

	public String getCurrencySign() {
		return mCurrencySign;
	}

	public ArrayList<Price> getFramePrices(){
		return mFramePrices;
	}
	public float getFrameWidthSize() {
		return mFrameWidthSize;
	}


	
	public int getGalleryLimit() {
		return mGalleryLimit;
	}
	public int getImageSize() {
		return mImageSize;
	}

	public int getMinImageSize() {
		return mMinImageSize;
	}
	
	public float getPassepartoutSize(){
		return mPassepartoutSize;
	}
	
	public ArrayList<Price> getPrices(){
		return mPrices;
	}

	public float getTileSize() {
		return mTileSize;
	}

	public ArrayList<TileType> getTileTypes() {
		return mTileTypes;
	}

    public String getTilesAboutDescription(){
        return mTilesAboutDescription;
    }

	public int getTotalLimit() {
		return mTotalLimit;
	}

	public boolean isInStock() {
		return mIsInStock;
	}

	/**
	 * Only the gallery limit changes; the basket and total limits stay as read from the spec.
	 */
	public void setGalleryLimit(int galleryLimit){
		mGalleryLimit = galleryLimit;
	}
   
}
