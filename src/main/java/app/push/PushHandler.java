/*
 * A push filter that can also handle a Bundle from an integer-coded source.
 */
package app.push;

import android.content.Context;
import android.os.Bundle;

public interface PushHandler extends PushFilter {
    boolean handle(Context context, Bundle extras, int source);
}
