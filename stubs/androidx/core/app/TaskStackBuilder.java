// Stand-in for androidx.core.app.TaskStackBuilder (AndroidX Core library). Hands on to the
// platform TaskStackBuilder, which builds real PendingIntents.
package androidx.core.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {
    private final android.app.TaskStackBuilder stack;

    private TaskStackBuilder(android.app.TaskStackBuilder stack) {
        this.stack = stack;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        stack.addParentStack(sourceActivityClass);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        stack.addNextIntent(nextIntent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return stack.getPendingIntent(requestCode, flags);
    }
}
