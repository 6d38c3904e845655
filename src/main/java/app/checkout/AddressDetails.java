package app.checkout;

import json.JsonName;

/**
 * Filled from the page's detailsAddress JSON. The keys mix lower and upper case and must match the
 * incoming JSON exactly.
 */
public class AddressDetails {

    @JsonName("company")
    private String company;

    @JsonName("BusinessOwner")
    private String businessOwner;

    @JsonName("City")
    private String city;

    @JsonName("newsletter")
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
