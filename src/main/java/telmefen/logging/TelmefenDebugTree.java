/*
 * Timber debug tree that passes each message, priority and throwable through unchanged but
 * replaces the caller's tag with one fixed tag.
 */
package telmefen.logging;

import androidx.annotation.NonNull;

import timber.log.Timber;

public final class TelmefenDebugTree extends Timber.DebugTree {
    @Override
    public final void log(int priority, String tag, @NonNull String message, Throwable t) {
        super.log(priority, "TelmefenDebug", message, t);
    }
}
