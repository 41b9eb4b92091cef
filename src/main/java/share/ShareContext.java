package share;

import android.app.Activity;
import android.content.Context;

/** What a share starts from: the application context, and the activity while one is attached. */
public final class ShareContext {
    public final Context context;
    public Activity activity;

    public ShareContext(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
