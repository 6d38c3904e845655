/*
 * A clickable span for one license item in the warning dialog text. A tap opens the item's URI
 * through the owning flow's fragment unless that flow is disposed, and the link is drawn
 * underlined in the given color.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LicenseLinkSpan extends ClickableSpan {

    public final FlowAlbumAddImage image;
    public final LicenseInfo.ItemKind kind;
    public final LicenseInfo.Item item;
    public final int color;

    public LicenseLinkSpan(FlowAlbumAddImage image, LicenseInfo.ItemKind kind, LicenseInfo.Item item, int color) {
        this.image = image;
        this.kind = kind;
        this.item = item;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        if (image.isDisposed()) {
            return;
        }
        Loggy.debug("FlowAlbumAddImage", "showWarningUi.onLink: [" + this + "] - kind: " + kind.code + " - item: " + item);
        image.fragment.getScreenManager().openUri(item.uri, 0, "FlowAlbumAddImage-" + kind.code);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        // linkColor is set before the super call, since ClickableSpan.updateDrawState paints the
        // text in ds.linkColor.
        ds.linkColor = color;
        super.updateDrawState(ds);
    }
}
