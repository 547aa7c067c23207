package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The native peer of a node; Node owns one when it is built with needNativeNode. The peer lives
 * in the vendor library that serves the node id, from the node's construction to its release.
 * Commands go to it by id with arguments of the types the command declares, and the library posts
 * events back by id to the NativeCallbacks the node registered. A command the library fails comes
 * back as InvalidOperationException, which the nodes report through their onError.
 */
public class NativeNode {
    private static final CLog.Tag TAG = new CLog.Tag(NativeNode.class.getSimpleName());

    private final int mNodeId;
    private final CLog.Tag mNodeTag;
    private final Map<Integer, NativeCallback<?, ?, ?>> mNativeCallbackMap = new ConcurrentHashMap<>();
    private final NativeNodeLibrary mLibrary;
    private boolean mReleased;

    NativeNode(int nodeId, CLog.Tag nodeTag) {
        mNodeId = nodeId;
        mNodeTag = nodeTag;
        mLibrary = NativeNodeLibrary.create(nodeId, this::postEventFromNative);
    }

    /**
     * Loads the vendor libraries once per process; later calls do nothing.
     */
    public static void loadLibrary() {
        NativeNodeLibrary.load();
    }

    synchronized void initialize() {
        mLibrary.init();
    }

    synchronized void deinitialize() {
        mLibrary.deinit();
    }

    synchronized void release() {
        if (!mReleased) {
            mReleased = true;
            mLibrary.release();
        }
    }

    synchronized void setNativeCallback(NativeCallback<?, ?, ?> nativeCallback) {
        mNativeCallbackMap.put(nativeCallback.mEventId, nativeCallback);
        mLibrary.registerEvent(nativeCallback.mEventId, nativeCallback.mPayloadTypes);
    }

    @SuppressWarnings("unchecked")
    synchronized <T> T call(Command<T> command, Object... args) {
        if (mReleased) {
            throw new InvalidOperationException(String.format(Locale.UK, "%s - native node(id %d) is released", mNodeTag, mNodeId));
        }
        try {
            return (T) mLibrary.call(command.mId, command.mResultType, command.mArgTypes, args);
        } catch (RuntimeException e) {
            throw new InvalidOperationException(String.format(Locale.UK, "%s - native command %s fail : %s", mNodeTag, command, e.getMessage()), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void postEventFromNative(int eventId, Object arg1, Object arg2, Object arg3) {
        NativeCallback callback = mNativeCallbackMap.get(eventId);
        if (callback == null) {
            CLog.w(TAG, "postEventFromNative - %s has no callback for event %d", mNodeTag, eventId);
            return;
        }
        callback.onPostEventFromNative(arg1, arg2, arg3);
    }

    /**
     * The class of a type argument that an anonymous subclass gives its generic superclass, so
     * that a command knows its result type and a callback its payload types.
     */
    private static Class<?> getTypeArgument(Class<?> cls, int index) {
        Type type = cls.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[index];
            if (argument instanceof ParameterizedType) {
                argument = ((ParameterizedType) argument).getRawType();
            }
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return Object.class;
    }

    /**
     * A command of a native node, created as an anonymous subclass so that T, the result type,
     * can be read back. The argument types must match what the native side expects, in order.
     */
    public static abstract class Command<T> {
        private final int mId;
        private final Class<?>[] mArgTypes;
        private final Class<?> mResultType;

        protected Command(int id, Class<?>... argTypes) {
            mId = id;
            mArgTypes = argTypes;
            mResultType = getTypeArgument(getClass(), 0);
        }

        @Override
        public String toString() {
            StringJoiner argTypes = new StringJoiner(", ", "(", ")");
            for (Class<?> argType : mArgTypes) {
                argTypes.add(argType.getSimpleName());
            }
            return String.format(Locale.UK, "%d%s -> %s", mId, argTypes, mResultType.getSimpleName());
        }
    }

    /**
     * Receives the native events of one id, with up to three posted objects.
     */
    public static abstract class NativeCallback<A, B, C> {
        private final int mEventId;
        private final Class<?>[] mPayloadTypes;

        protected NativeCallback(int eventId) {
            mEventId = eventId;
            mPayloadTypes = new Class<?>[]{getTypeArgument(getClass(), 0), getTypeArgument(getClass(), 1), getTypeArgument(getClass(), 2)};
        }

        public abstract void onPostEventFromNative(A arg1, B arg2, C arg3);
    }
}
