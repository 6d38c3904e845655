package il.co.eltevik.protocol.groupa;

import java.io.Serializable;

import json.JsonName;

/**
 * Regular and sale prices for hard, soft and layflat books, each held as a float. Nothing here
 * checks that a sale price is below its regular price.
 */
public class BookPrices implements Serializable {
  private static final long serialVersionUID = 1L;

  @JsonName("hardPrice")
  private float mHardPrice;

  @JsonName("hardPriceSale")
  private float mHardPriceSale;

  @JsonName("softPrice")
  private float mSoftPrice;

  @JsonName("softPriceSale")
  private float mSoftPriceSale;

  @JsonName("layflatPrice")
  private float mLayflatPrice;

  @JsonName("layflatPriceSale")
  private float mLayflatPriceSale;

  public float getHardPrice() {
    return mHardPrice;
  }

  public float getHardPriceSale() {
    return mHardPriceSale;
  }

  public float getLayflatPrice() {
    return mLayflatPrice;
  }

  public float getLayflatPriceSale() {
    return mLayflatPriceSale;
  }

  public float getSoftPrice() {
    return mSoftPrice;
  }

  public float getSoftPriceSale() {
    return mSoftPriceSale;
  }
}
