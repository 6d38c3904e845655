package app.checkout;

import json.JsonName;

/**
 * Filled from the page's detailsShipment JSON. The key must match shipmentType exactly.
 */
public class ShipmentDetails {

    @JsonName("shipmentType")
    private String shipmentType;

    public String getShipmentType() {
        return shipmentType;
    }
}
