/*
 * Stand-in for Android's media session service, which Robolectric lacks: relays in-process each
 * command a MediaController sends to its session's callback, and keeps what the session sets
 * (metadata, state, flags, queue) for the controllers' getters and callbacks.
 */
package com.obvizo.v2.stubs;

import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

@Implements(MediaSessionManager.class)
public class ShadowMediaSessionManager {

    // The real one binds to the system service, which is not there.
    @Implementation
    protected void __constructor__(Context context) {
    }

    /**
     * Android asks the system service to create the session and passes it the tag and sessionInfo;
     * this stub ignores both and builds the session inside this process.
     */
    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
        return new Session(cbStub).mSession;
    }

    private static class Session {
        private final MediaSession.CallbackStub mCbStub;
        // What the session set, by the name after "set", e.g. "Metadata"
        private final Map<String, Object> mKept = new HashMap<>();
        private final List<ISessionControllerCallback> mCallbacks = new ArrayList<>();
        private final ISessionController mController = proxy(ISessionController.class, this::onController);
        private final ISession mSession = proxy(ISession.class, this::onSession);

        Session(MediaSession.CallbackStub cbStub) {
            mCbStub = cbStub;
        }

        private Object onSession(Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getController")) {
                return mController;
            } else if (name.equals("getBinderForSetQueue")) {
                return new ParcelableListBinder<>(MediaSession.QueueItem.class,
                        queue -> keep("Queue", new ParceledListSlice<>(queue)));
            } else if (name.equals("resetQueue")) {
                keep("Queue", null);
            } else if (name.equals("destroySession")) {
                tell("onSessionDestroyed");
            } else if (name.startsWith("set")) {
                keep(name.substring(3), args[0]);
            }
            return null;
        }

        private Object onController(Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("registerCallback")) {
                mCallbacks.add((ISessionControllerCallback) args[1]);
            } else if (name.equals("unregisterCallback")) {
                mCallbacks.remove((ISessionControllerCallback) args[0]);
            } else if (name.startsWith("get")) {
                return mKept.get(name.substring(3));
            } else {
                // A command: pause(pkg) reaches onPause(pkg, pid, uid), sendCustomAction(pkg, ...)
                // reaches onCustomAction(pkg, pid, uid, ...).
                String command = name.startsWith("send") ? name.substring(4) : name;
                Object[] stubArgs = new Object[args.length + 2];
                stubArgs[0] = args[0];
                // Android passes the pid and uid of the controller's caller; here they are always
                // this process's own.
                stubArgs[1] = Process.myPid();
                stubArgs[2] = Process.myUid();
                System.arraycopy(args, 1, stubArgs, 3, args.length - 1);
                call(mCbStub, mCbStub.getClass(), "on" + Character.toUpperCase(command.charAt(0))
                        + command.substring(1), stubArgs);
            }
            return null;
        }

        private void keep(String key, Object value) {
            mKept.put(key, value);
            tell("on" + key + "Changed", value);
        }

        private void tell(String callbackName, Object... args) {
            for (ISessionControllerCallback callback : new ArrayList<>(mCallbacks)) {
                call(callback, ISessionControllerCallback.class, callbackName, args);
            }
        }
    }

    // A proxy of a binder interface answering through handler, with a binder of its own.
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> handler) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return binder;
            } else if (method.getDeclaringClass() == Object.class) {
                return method.invoke(binder, args);
            }
            Object value = handler.apply(method, args == null ? new Object[0] : args);
            Class<?> returnType = method.getReturnType();
            if (value instanceof Number && returnType == long.class) {
                return ((Number) value).longValue();
            }
            return value != null || !returnType.isPrimitive() || returnType == void.class
                    ? value : Array.get(Array.newInstance(returnType, 1), 0);
        }));
    }

    // Calls the method of type with that name and as many parameters, where there is one.
    private static void call(Object target, Class<?> type, String name, Object... args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
