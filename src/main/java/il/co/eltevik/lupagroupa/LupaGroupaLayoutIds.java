package il.co.eltevik.lupagroupa;

/**
 * Layout ids of the screens, valued from R.
 */
public final class LupaGroupaLayoutIds {
    public static final int fragmentCustomError = R.layout.fragment_custom_error;
    public static final int fragmentOrderList = R.layout.fragment_order_list;
    public static final int fragmentPriceCalculator = R.layout.fragment_price_calculator;
}
