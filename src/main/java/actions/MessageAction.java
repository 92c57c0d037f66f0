/*
 * Runnable that holds a kind code, a context and a text; run shows the text as a long toast only
 * for kind 6, and every other kind makes run do nothing.
 */
package actions;

import android.content.Context;
import android.widget.Toast;

/** Kind 6 shows the message to the user. */
public final class MessageAction implements Runnable {
    public final int kind;
    public final Context context;
    public final String message;

    public MessageAction(int kind, Context context, String message) {
        this.kind = kind;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        if (kind == 6) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
