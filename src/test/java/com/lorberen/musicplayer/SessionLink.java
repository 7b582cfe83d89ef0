/*
 * Stands in for the system side of a media session: createSession returns a session whose
 * controller passes play, pause, stop, next, previous, seek and media-button calls straight to the
 * session's callback stub. Session and controller are both dynamic proxies of the platform's
 * binder interfaces and share one Binder. Any method they don't handle returns a zero value for
 * its return type.
 */
package com.lorberen.musicplayer;

import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Proxy;

/**
 * The system's part of a media session: a controller's commands (play, pause, next, previous,
 * seek, stop, media button) reach the session's callback. Robolectric's session manager hands
 * out a controller that drops them. Use with @Config(shadows = SessionLink.class).
 */
@Implements(MediaSessionManager.class)
public class SessionLink extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cb, String tag, Bundle info) {
        // One Binder answers asBinder for the session and the controller alike.
        Binder binder = new Binder();
        ISessionController controller = (ISessionController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ISessionController.class}, (p, m, a) -> {
                    String name = m.getName();
                    switch (name) {
                        case "asBinder": return binder;
                        case "getTag": return tag;
                        // Only the no-argument form returns the app's package; a call with
                        // arguments gets null.
                        case "getPackageName": return a == null ? "com.lorberen.musicplayer" : null;
                        case "play": case "pause": case "stop": case "next": case "previous":
                            // Builds the callback name from the command, so "play" calls onPlay
                            // and "previous" calls onPrevious, passing the controller's first
                            // argument and two zero ints.
                            ISessionCallback.class.getMethod("on" + Character.toUpperCase(name.charAt(0))
                                    + name.substring(1), String.class, int.class, int.class).invoke(cb, a[0], 0, 0);
                            return null;
                        case "seekTo": cb.onSeekTo((String) a[0], 0, 0, (Long) a[1]); return null;
                        case "sendMediaButton":
                            // The key event reaches the callback wrapped in an ACTION_MEDIA_BUTTON
                            // intent, and the call reports it as handled.
                            cb.onMediaButtonFromController((String) a[0], 0, 0,
                                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]));
                            return true;
                        default: return zero(m.getReturnType());
                    }
                });
        return (ISession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ISession.class},
                (p, m, a) -> m.getName().equals("getController") ? controller
                        : m.getName().equals("asBinder") ? binder : zero(m.getReturnType()));
    }

    /**
     * Gives false, 0 or 0L for those three primitive types and null for every other type.
     */
    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}
