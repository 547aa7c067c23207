/*
 * Creates makers reflectively from a class handle. Callers pass one of the public Class constants
 * with a Handler and Context to create, which looks up the constructor taking exactly those two
 * types and invokes it. Failed lookup, access, instantiation or an exception from the constructor
 * itself is logged and yields null rather than an exception, so callers must check the result. The
 * class has only static members and a private constructor.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.util.CLog;

import java.lang.reflect.InvocationTargetException;

public class MakerFactory {

    /**
     * Each constant is a maker class meant for create. The class needs a (Handler, Context)
     * constructor, or create returns null; it must also implement MakerInterface, or create throws
     * ClassCastException.
     */
    @SuppressWarnings("rawtypes")
    public final static Class MAKER_AUTO_PHOTO = AutoPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_AUTO_BEAUTY_PHOTO = AutoBeautyPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_BEAUTY_PHOTO = BeautyPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_BOKEH_VIDEO = BokehVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_DEPTH_FOOD_PHOTO = DepthFoodPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_FRC_SUPER_SLOW_MOTION_VIDEO = FrcSlowMotionVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_HYPERMOTION_VIDEO = HyperMotionVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_DUAL_BOKEH_PHOTO = DualBokehPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_OUTFOCUS_PHOTO = OutFocusPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_PANORAMA_PHOTO = PanoramaPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_PRO_PHOTO = ProPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_PRO_LITE_PHOTO = ProLitePhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_PRO_VIDEO = ProVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_REARCAM_SELFIE_PHOTO = RearCamSelfiePhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_SALIENCY_FOOD_PHOTO = SaliencyFoodPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_SINGLE_BOKEH_PHOTO = SingleBokehPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_SLOW_MOTION_VIDEO = SlowMotionVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_SPORTS_PHOTO = SportsPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_SUPER_SLOW_MOTION_VIDEO = SuperSlowMotionVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_VIDEO = VideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_WIDE_SELFIE_PHOTO = WideSelfiePhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_STICKER_PHOTO = StickerPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_ARCORE_BASIC_PHOTO = ArCoreBasicPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_ARCORE_PLUS_PHOTO = ArCorePlusPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_BEAUTY_VIDEO = BeautyVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_INSTAGRAM_PHOTO = InstagramPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_SUPER_NIGHT_PHOTO = SuperNightPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_DIRECTORS_VIDEO = DirectorsVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_QUICK_TAKE_VIDEO = QuickTakeVideoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_AR_PHOTO = ArPhotoMaker.class;

    @SuppressWarnings("rawtypes")
    public final static Class MAKER_PRO_SLOW_MOTION_VIDEO = ProSlowMotionVideoMaker.class;

    /* constructor parameter types every maker must declare */
    @SuppressWarnings("rawtypes")
    private static final Class[] args = { Handler.class, Context.class };
    private static final CLog.Tag MAKER_FACTORY_TAG = new CLog.Tag(MakerFactory.class.getSimpleName());

    /**
     * Private so the factory is never instantiated; it is used only through its static members.
     */
    private MakerFactory() {

    }

    /**
     * Looks up the constructor declared with the args types and calls it with handler and context
     * in that order. getDeclaredConstructor considers only constructors declared on that class,
     * not inherited ones. A null maker throws NullPointerException, and a result that is not a
     * MakerInterface throws ClassCastException, since only the reflection exceptions are caught.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static MakerInterface create(Class maker, Handler handler, Context context) {
        MakerInterface makerInterface = null;
        try {
            makerInterface = (MakerInterface) maker.getDeclaredConstructor(args).newInstance(handler, context);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            CLog.e(MAKER_FACTORY_TAG, "create is failed : " + e);
        } catch (InvocationTargetException e) {
            CLog.e(MAKER_FACTORY_TAG, "create is failed : " + e.getTargetException());
        }
        // Still null when any of the caught exceptions occurred.
        return makerInterface;
    }

}
