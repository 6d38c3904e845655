package il.co.eltevik.protocol.groupa;

import java.util.Map;

import validation.o_2;
import validation.t_2;
import validation.u_2;

import ln.i_2;

public interface BasketApi {
    /**
     * Path is relative, like LicenseApi's. Format, coverType, pageType, pages and quantity are
     * ints; the other values are strings, all required on every call.
     */
    @o_2("api.aspx?method=add_basket")
    i_2<OrderResponse> addBasketOrder(@u_2 Map<String, String> groupaExtras,
            @t_2("token") String userToken,
            @t_2("event_token") String eventToken,
            @t_2("eventtype") String eventType,
            @t_2("format") int format,
            @t_2("cover_type") int coverType,
            @t_2("page_type") int pageType,
            @t_2("theme") String theme,
            @t_2("pages") int pages,
            @t_2("quantity") int quantity,
            @t_2("platform") String platform,
            @t_2("source_type") String sourceType,
            @t_2("source_device") String sourceDevice,
            @t_2("op_id") String opId, @t_2("flow") String flow);
}
