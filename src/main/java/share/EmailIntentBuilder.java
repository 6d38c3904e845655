package share;

import android.content.Intent;

/**
 * The e-mail share of an album link: subject, body and the link after the body.
 */
public class EmailIntentBuilder {

    public Intent build(String subject, String body, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body + "\n" + link);
        return Intent.createChooser(intent, subject);
    }
}
