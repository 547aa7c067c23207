package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the node that serves a node base on this device. The candidates, as NodeFeature names
 * them, are tried in order: the vendor node (primary, then its alternative), the default node and
 * the dummy node; the first that can be built with the arguments wins. A dummy takes no
 * arguments, so it is built with its no-argument constructor when none of its constructors fits.
 */
public class NodeFactory {
    private static final CLog.Tag TAG = new CLog.Tag(NodeFactory.class.getSimpleName());

    private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS = Map.of(
            boolean.class, Boolean.class, byte.class, Byte.class, char.class, Character.class,
            short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            float.class, Float.class, double.class, Double.class);

    private NodeFactory() {
    }

    /**
     * @throws InvalidOperationException if no candidate of the base can be built
     */
    public static <T extends Node> T create(Class<T> base, Object... args) {
        List<Class<?>> candidates = new ArrayList<>();
        NodeFeature.TargetNodeClasses targetNodeClasses = NodeFeature.getTargetNodeClasses(base);
        if (targetNodeClasses != null) {
            candidates.add(targetNodeClasses.primary);
            candidates.add(targetNodeClasses.alternative);
        }
        candidates.add(NodeFeature.getDefaultNodeClass(base));
        Class<?> dummy = NodeFeature.getDummyNodeClass(base);
        candidates.add(dummy);

        for (Class<?> candidate : candidates) {
            if (candidate == null || !base.isAssignableFrom(candidate)) {
                continue;
            }
            try {
                Constructor<?> constructor = findConstructor(candidate, args);
                Object[] constructorArgs = args;
                if (constructor == null && candidate == dummy) {
                    constructor = candidate.getConstructor();
                    constructorArgs = new Object[0];
                }
                if (constructor == null) {
                    CLog.e(TAG, "create - %s has no constructor for the arguments", candidate.getName());
                    continue;
                }
                T node = base.cast(constructor.newInstance(constructorArgs));
                NodeFeature.NodeVersionInfo versionInfo = NodeFeature.getNodeVersionInfo(candidate);
                if (versionInfo != null) {
                    CLog.i(TAG, "create - %s (%s v%d.%d)", candidate.getSimpleName(), versionInfo.vendor, versionInfo.majorVersion, versionInfo.minorVersion);
                } else {
                    CLog.i(TAG, "create - %s", candidate.getSimpleName());
                }
                return node;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A vendor node that fails to build gives way to the next candidate.
                CLog.e(TAG, "create - %s fail : %s", candidate.getName(), e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
        throw new InvalidOperationException("create fail - no node can be built for " + base.getName());
    }

    /**
     * A public constructor each of whose parameters takes the argument at its place: a null for
     * any reference type, a boxed value for its primitive type.
     */
    private static Constructor<?> findConstructor(Class<?> cls, Object[] args) {
        for (Constructor<?> constructor : cls.getConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                fits = accepts(parameterTypes[i], args[i]);
            }
            if (fits) {
                return constructor;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> parameterType, Object arg) {
        if (arg == null) {
            return !parameterType.isPrimitive();
        }
        return (parameterType.isPrimitive() ? PRIMITIVE_WRAPPERS.get(parameterType) : parameterType).isInstance(arg);
    }
}
