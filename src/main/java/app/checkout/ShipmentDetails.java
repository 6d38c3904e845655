/*
 * Holds the shipmentType string Gson parses from detailsShipment's JSON.
 */
package app.checkout;

import com.google.gson.annotations.SerializedName;

public class ShipmentDetails {

    @SerializedName("shipmentType")
    private String shipmentType;

    public String getShipmentType() {
        return shipmentType;
    }
}
