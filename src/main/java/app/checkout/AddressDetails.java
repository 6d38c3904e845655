/*
 * Holds the address fields that Gson fills from the JSON given to detailsAddress, matched by the
 * mixed-case key names in the annotations, and exposes them through read-only getters.
 */
package app.checkout;

import com.google.gson.annotations.SerializedName;

public class AddressDetails {

    @SerializedName("company")
    private String company;

    @SerializedName("BusinessOwner")
    private String businessOwner;

    @SerializedName("City")
    private String city;

    @SerializedName("newsletter")
    private String newsletter;

    public String getBusinessOwner() {
        return businessOwner;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getNewsletter() {
        return newsletter;
    }
}
