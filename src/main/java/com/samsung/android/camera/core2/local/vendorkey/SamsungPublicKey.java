package com.samsung.android.camera.core2.local.vendorkey;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a key field that is part of the public surface of the wrappers, for the camera app to use
 * directly.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SamsungPublicKey {
}
