/*
 * Holds the hard-cover, soft-cover and layflat book prices, each as a regular and a sale value,
 * read as floats from the matching JSON keys. A key missing from the JSON leaves its float at 0,
 * so an absent price can't be told from a zero price by value alone.
 */
package il.co.eltevik.protocol.groupa;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class BookPrices implements Serializable {
  private static final long serialVersionUID = 1L;

  @SerializedName("hardPrice")
  private float mHardPrice;

  @SerializedName("hardPriceSale")
  private float mHardPriceSale;

  @SerializedName("softPrice")
  private float mSoftPrice;

  @SerializedName("softPriceSale")
  private float mSoftPriceSale;

  @SerializedName("layflatPrice")
  private float mLayflatPrice;

  @SerializedName("layflatPriceSale")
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
