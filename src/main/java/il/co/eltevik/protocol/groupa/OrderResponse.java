/*
 * Protocol response whose payload carries an integer order id.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import com.google.gson.annotations.SerializedName;

public class OrderResponse extends ProtocolResponse<OrderResponse.OrderItem> {
  public static class OrderItem {
    @SerializedName("orderId")
    private int orderId;

    /**
     * Returns the id as a string; a missing orderId key yields "0".
     */
    public String getOrderId() {
      return String.valueOf(orderId);
    }
  }
}
