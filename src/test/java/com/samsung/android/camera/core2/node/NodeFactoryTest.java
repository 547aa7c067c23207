/*
 * Checks how NodeFactory and NodeFeature map node base classes to vendor node classes, using a
 * vendor list held in a system property. The first test uses the list the test run starts with.
 * The second loads a separate copy of the node package through its own class loader while the
 * property holds a crafted list. It then asks that copy's NodeFeature, by reflection, which class
 * serves each base. The property is put back after loading, so later tests see the original list.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.allInFocus.AllInFocusNodeBase;
import com.samsung.android.camera.core2.node.allInFocus.arcsoft.v1.ArcAllInFocusNode;
import com.samsung.android.camera.core2.node.commonImageEnhancement.CommonImgEnhanceNodeBase;
import com.samsung.android.camera.core2.node.commonImageEnhancement.arcsoft.v1.ArcCommonImgEnhanceNode;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.llhdr.arcsoft.v1.ArcLlHdrNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class NodeFactoryTest {
    /**
     * Name of the system property the vendor list is read from.
     */
    private static final String VENDOR_LIB_INFO = "SEC_FLOATING_FEATURE_CAMERA_CONFIG_VENDOR_LIB_INFO";
    /**
     * Classes whose names start with this prefix, sub-packages included, are defined by the custom
     * loader itself; the trailing dot keeps packages with a longer name from matching.
     */
    private static final String NODE_PACKAGE = Node.class.getPackage().getName() + ".";

    /**
     * The test device's vendor list (pom.xml) names all_in_focus, image_enhance and llhdr of
     * arcsoft v1 (and wide_selfie of samsung v1, see SecWideSelfieNodeTest).
     */
    @Test
    public void vendorListBuildsTheVendorNodes() throws Exception {
        CamCapability camCapability = NodeTestData.backCamera();
        NodeTestData.Recorder recorder = new NodeTestData.Recorder();

        assertEquals(ArcAllInFocusNode.class, NodeFactory.create(AllInFocusNodeBase.class,
                new AllInFocusNodeBase.AllInFocusInitParam(camCapability), recorder).getClass());
        assertEquals(ArcCommonImgEnhanceNode.class, NodeFactory.create(CommonImgEnhanceNodeBase.class,
                new CommonImgEnhanceNodeBase.CommonImgEnhanceParam(camCapability), recorder).getClass());
        assertEquals(ArcLlHdrNode.class, NodeFactory.create(LlHdrNodeBase.class,
                new LlHdrNodeBase.LlHdrInitParam(camCapability), recorder).getClass());
    }

    /**
     * An entry without a version or with a leading space is skipped and the entries after it
     * still count; a version no class serves registers nothing; "v03_0" is read as v3.
     */
    @Test
    public void malformedEntriesAreSkipped() throws Exception {
        // Traced against the assertions: all_in_focus resolves to its v1 class, image_enhance ends
        // with no target because its v1 entry is skipped and v2 has no class, and llhdr resolves
        // to a v3 class name.
        Class<?> nodeFeature = loadNodeFeature(
                "llhdr.arcsoft,all_in_focus.arcsoft.v1, image_enhance.arcsoft.v1,image_enhance.arcsoft.v2,llhdr.arcsoft.v03_0");

        // Names are compared because the classes resolved belong to the separate loader and are
        // different Class objects from the test's own ArcAllInFocusNode.
        assertEquals(ArcAllInFocusNode.class.getName(), primaryName(nodeFeature, AllInFocusNodeBase.class));
        assertNull(primaryName(nodeFeature, CommonImgEnhanceNodeBase.class));
        assertEquals(NODE_PACKAGE + "llhdr.arcsoft.v3.ArcLlHdrNode", primaryName(nodeFeature, LlHdrNodeBase.class));
    }

    /**
     * Reflection is needed because NodeFeature here comes from the other loader, whose types
     * cannot be cast to the test's. The base is looked up in that loader without initializing it,
     * so the key matches that copy's class. The result is null when no targets exist, otherwise
     * the name of the public field primary.
     */
    private static String primaryName(Class<?> nodeFeature, Class<?> base) throws Exception {
        Object targets = nodeFeature.getMethod("getTargetNodeClasses", Class.class)
                .invoke(null, Class.forName(base.getName(), false, nodeFeature.getClassLoader()));
        return targets == null ? null : ((Class<?>) targets.getClass().getField("primary").get(targets)).getName();
    }

    /**
     * NodeFeature reads the vendor list once, when its class initializes, so each list is read
     * by a new copy of the node classes, loaded apart from the test's own.
     */
    private static Class<?> loadNodeFeature(String vendorLibInfo) throws Exception {
        // Saved so the finally block can restore the test device's list.
        String testDeviceList = System.getProperty(VENDOR_LIB_INFO);
        ClassLoader parent = NodeFactoryTest.class.getClassLoader();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Everything outside the node package goes to the parent, so platform, library and
                // test classes stay shared.
                if (!name.startsWith(NODE_PACKAGE)) {
                    return super.loadClass(name, resolve);
                }
                // Uses the same lock and already-loaded check as ClassLoader's own loadClass, so
                // each class is defined at most once by this loader.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    // The class bytes are read from the parent's resources and defined here, which
                    // gives this loader its own copy instead of delegating.
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        System.setProperty(VENDOR_LIB_INFO, vendorLibInfo);
        try {
            // Passing true runs NodeFeature's static initialization now, while the property still
            // holds the crafted list.
            return Class.forName(NodeFeature.class.getName(), true, loader);
        } finally {
            System.setProperty(VENDOR_LIB_INFO, testDeviceList);
        }
    }
}
