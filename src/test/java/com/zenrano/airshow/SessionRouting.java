package com.zenrano.airshow;

import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

/**
 * Under Robolectric the framework MediaSession's ISessionController (inside its Token) is a
 * do-nothing deep proxy (ShadowMediaSessionManager's ISessionManager proxy), so
 * MediaController.TransportControls calls are dropped. This plays system_server's part: it replaces
 * the Token's ISessionController with a proxy that forwards X(pkg, args...) to the session's own
 * ISessionCallback stub onX(pkg, pid, uid, args...), as the real MediaSessionRecord does.
 * Call it after the session is created and before a MediaController(Compat) is built from its token.
 */
public final class SessionRouting {
    private SessionRouting() {}

    public static void route(MediaSessionCompat sessionCompat) {
        route((MediaSession) sessionCompat.getMediaSession());
    }

    public static void route(MediaSession session) {
        MediaSession.Token token = session.getSessionToken();
        // This is kept for calls with no matching callback method, which go on to it unchanged.
        final ISessionController original = ReflectionHelpers.getField(token, "mBinder");
        final ISessionCallback callback = ReflectionHelpers.getField(session, "mCbStub");
        ISessionController routed = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(),
                new Class<?>[] {ISessionController.class},
                (proxy, method, args) -> {
                    Method target = findCallbackMethod(method);
                    try {
                        if (target != null) {
                            // For example, X(pkg, a) becomes onX(pkg, pid, uid, a). args is never
                            // null here, since a target needs a leading package name.
                            Object[] cbArgs = new Object[args.length + 2];
                            cbArgs[0] = args[0]; // packageName
                            cbArgs[1] = Process.myPid();
                            cbArgs[2] = Process.myUid();
                            System.arraycopy(args, 1, cbArgs, 3, args.length - 1);
                            return target.invoke(callback, cbArgs);
                        }
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        // The callback's own exception is thrown, not the reflection wrapper.
                        throw e.getCause();
                    }
                });
        ReflectionHelpers.setField(token, "mBinder", routed);
    }

    private static Method findCallbackMethod(Method m) {
        // sendCommand is the one name mapped to onCommand. The rest add "on" and a capital, so
        // play becomes onPlay.
        String name = m.getName().equals("sendCommand") ? "onCommand"
                : "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
        Class<?>[] p = m.getParameterTypes();
        // A call without a leading package name goes to the original binder.
        if (p.length == 0 || p[0] != String.class) return null;
        Class<?>[] cp = new Class<?>[p.length + 2];
        cp[0] = String.class;
        cp[1] = int.class;
        cp[2] = int.class;
        System.arraycopy(p, 1, cp, 3, p.length - 1);
        try {
            // Parameter types must match exactly. Any other signature goes to the original binder.
            return ISessionCallback.class.getMethod(name, cp);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
