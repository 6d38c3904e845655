/*
 * Dialog callback that, when confirmed, asks the given FlipActivity to send its add-to-basket
 * request.
 */
package il.co.eltevik.lupagroupa;

public class AddToBasketAction implements ActionCallback {

    public final FlipActivity activity;

    public AddToBasketAction(FlipActivity act) {
        activity = act;
    }

    @Override
    public void onConfirm() {
        activity.sendAddToBasket();
    }
}
