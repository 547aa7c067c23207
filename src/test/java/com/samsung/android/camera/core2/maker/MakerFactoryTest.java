/*
 * Finds the maker classes by reflection over MakerFactory's public static fields of type Class,
 * and has MakerFactory.create build each one with a main-looper Handler and the Robolectric
 * application. Each maker it returns must be an instance of its field's class. The number of such
 * fields is fixed at 31, so adding or removing a constant without changing that number fails the
 * test.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.camera.core2.MakerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class MakerFactoryTest {
    /**
     * Job: every maker constant builds its maker through its (Handler, Context) constructor.
     */
    @Test
    public void createBuildsEveryMakerConstant() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        int count = 0;
        // getFields returns only public fields, inherited ones included. A maker constant is told
        // apart from other fields only by being static and being declared as Class.
        for (Field field : MakerFactory.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Class.class) {
                Class<?> makerClass = (Class<?>) field.get(null);
                MakerInterface maker = MakerFactory.create(makerClass, handler, RuntimeEnvironment.getApplication());
                // The field name is the failure message, so a failure names the constant that
                // broke.
                assertTrue(field.getName(), makerClass.isInstance(maker));
                count++;
            }
        }
        assertEquals(31, count);
    }
}
