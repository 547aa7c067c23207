/*
 * Wraps camera callbacks in dynamic proxies that pass each call on to a target, either on the
 * calling thread or posted to an Android Handler. forward builds the proxy, and its invocation
 * handler sorts each call by the class that declares the method. Object methods are answered by
 * the proxy itself. The cancel method clears the handler queue. Every other call goes to invoke,
 * which calls the target by reflection and unwraps what it throws. Each nested interface joins
 * CallbackForwarder with one callback type so that one proxy implements both, and its newInstance
 * only picks the Class handed to forward.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.os.Handler;
import android.os.SystemClock;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A callback that hands each call on to its target through a handler, so that the target runs on
 * the thread its owner chose and the caller never waits for it (without a handler the target is
 * called at once). Each nested forwarder is the forwarding form of one callback type, and its
 * newInstance wraps a target in it; a null target stays null. The calls are posted with the
 * forwarder as their token, so that {@link #cancelForwardedCallbacksWithToken()} drops those not
 * delivered yet, as when the owner replaces the callback.
 */
public interface CallbackForwarder {
    /**
     * On a proxy from forward, removes from the handler every message and runnable whose token is
     * this forwarder, which covers posted callback calls that have not run yet; a call already
     * running on the handler thread is not stopped. With no handler nothing was queued, so it does
     * nothing.
     */
    void cancelForwardedCallbacksWithToken();

    /**
     * The proxy implements only forwarderType, but that type extends both CallbackForwarder and
     * one callback interface, so the one proxy answers both. The target and handler are captured
     * by the lambda and never change, so a forwarder is bound to one target and one thread for its
     * whole life.
     */
    private static <F extends CallbackForwarder> F forward(Class<F> forwarderType, Object target, Handler handler) {
        // No proxy is built for a null target, so a null check on the result still tells whether a
        // callback is set.
        if (target == null) {
            return null;
        }
        // newProxyInstance returns Object; the cast to forwarderType cannot fail, because that is
        // the interface the proxy was made to implement.
        return forwarderType.cast(Proxy.newProxyInstance(forwarderType.getClassLoader(), new Class<?>[] {forwarderType},
                (forwarder, method, args) -> {
                    // Proxy sends only equals, hashCode and toString from Object to the invocation
                    // handler, so the default branch below handles toString.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                // Equality is identity of the proxy, not of the target, so two
                                // forwarders that wrap the same target stay distinct, as they must
                                // when each one is used as its own handler token.
                                return forwarder == args[0];
                            case "hashCode":
                                // Calling forwarder.hashCode() here would come back into this same
                                // handler and recurse without end, so the identity hash is used;
                                // it agrees with the identity equals above.
                                return System.identityHashCode(forwarder);
                            default:
                                // For example, an AeInfoCallbackForwarder whose target prints as
                                // "T" prints as "AeInfoCallbackForwarder(T)", which shows both the
                                // wrapper type and the target in logs.
                                return forwarderType.getSimpleName() + "(" + target + ")";
                        }
                    } else if (method.getDeclaringClass() == CallbackForwarder.class) {
                        // Of the methods CallbackForwarder declares, only
                        // cancelForwardedCallbacksWithToken is abstract; forward and invoke are
                        // static and never reach a proxy, so this branch is the cancel call.
                        if (handler != null) {
                            // The proxy itself is the token that postAtTime below gives each
                            // runnable, so this drops exactly this forwarder's pending calls and
                            // leaves other forwarders that share the handler untouched.
                            handler.removeCallbacksAndMessages(forwarder);
                        }
                    } else if (handler == null) {
                        // Without a handler the target runs on the caller's thread before this
                        // returns, and anything it throws reaches the caller through invoke.
                        invoke(target, method, args);
                    } else {
                        // Posted with the proxy as token and the current uptime as due time, so
                        // the call runs on the handler's thread once earlier due messages are
                        // done, and it can be cancelled by token until then. The arguments are
                        // held by reference until it runs, so an argument object changed in
                        // between is seen changed by the target. Anything the target throws is
                        // raised on the handler thread, not to the caller.
                        handler.postAtTime(() -> invoke(target, method, args), forwarder, SystemClock.uptimeMillis());
                    }
                    // The target's return value is never passed back: a posted call has no result
                    // yet when this returns, and the direct path drops it as well, so a forwarded
                    // callback method always yields null.
                    return null;
                }));
    }

    /**
     * What the target throws is thrown as if it had been called directly.
     */
    private static void invoke(Object target, Method method, Object[] args) {
        // The Method comes from the callback interface, and the target implements that interface,
        // so reflection dispatches to the target's own override. A method with no parameters
        // arrives with null args, which Method.invoke accepts.
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // A RuntimeException from the target is rethrown unwrapped, so a caller on the direct
            // path catches the same exception it would catch from calling the target itself.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // Any other cause is a checked exception. It is wrapped in an unchecked
            // IllegalStateException with the cause kept, because it cannot be rethrown as it is
            // from here.
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            // IllegalAccessException is wrapped the same way, so invoke never throws a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each nested interface follows this pattern: it adds no methods, and the proxy that forward
     * makes for it implements the callback's methods by forwarding them, while
     * cancelForwardedCallbacksWithToken comes from the outer interface.
     */
    interface AeInfoCallbackForwarder extends CallbackForwarder, MakerInterface.AeInfoCallback {
        /**
         * The target and handler go to forward unchanged, so a null target gives null and a null
         * handler gives direct calls; the same holds for every newInstance below.
         */
        static AeInfoCallbackForwarder newInstance(MakerInterface.AeInfoCallback target, Handler handler) {
            return forward(AeInfoCallbackForwarder.class, target, handler);
        }
    }

    interface AfInfoCallbackForwarder extends CallbackForwarder, MakerInterface.AfInfoCallback {
        static AfInfoCallbackForwarder newInstance(MakerInterface.AfInfoCallback target, Handler handler) {
            return forward(AfInfoCallbackForwarder.class, target, handler);
        }
    }

    interface AgifEventCallbackForwarder extends CallbackForwarder, MakerInterface.AgifEventCallback {
        static AgifEventCallbackForwarder newInstance(MakerInterface.AgifEventCallback target, Handler handler) {
            return forward(AgifEventCallbackForwarder.class, target, handler);
        }
    }

    interface BeautyEventCallbackForwarder extends CallbackForwarder, MakerInterface.BeautyEventCallback {
        static BeautyEventCallbackForwarder newInstance(MakerInterface.BeautyEventCallback target, Handler handler) {
            return forward(BeautyEventCallbackForwarder.class, target, handler);
        }
    }

    interface BodyBeautyCallbackForwarder extends CallbackForwarder, MakerInterface.BodyBeautyCallback {
        static BodyBeautyCallbackForwarder newInstance(MakerInterface.BodyBeautyCallback target, Handler handler) {
            return forward(BodyBeautyCallbackForwarder.class, target, handler);
        }
    }

    interface BokehInfoCallbackForwarder extends CallbackForwarder, MakerInterface.BokehInfoCallback {
        static BokehInfoCallbackForwarder newInstance(MakerInterface.BokehInfoCallback target, Handler handler) {
            return forward(BokehInfoCallbackForwarder.class, target, handler);
        }
    }

    interface BrightnessValueCallbackForwarder extends CallbackForwarder, MakerInterface.BrightnessValueCallback {
        static BrightnessValueCallbackForwarder newInstance(MakerInterface.BrightnessValueCallback target, Handler handler) {
            return forward(BrightnessValueCallbackForwarder.class, target, handler);
        }
    }

    interface BurstPictureCallbackForwarder extends CallbackForwarder, MakerInterface.BurstPictureCallback {
        static BurstPictureCallbackForwarder newInstance(MakerInterface.BurstPictureCallback target, Handler handler) {
            return forward(BurstPictureCallbackForwarder.class, target, handler);
        }
    }

    interface BurstShotFpsCallbackForwarder extends CallbackForwarder, MakerInterface.BurstShotFpsCallback {
        static BurstShotFpsCallbackForwarder newInstance(MakerInterface.BurstShotFpsCallback target, Handler handler) {
            return forward(BurstShotFpsCallbackForwarder.class, target, handler);
        }
    }

    /**
     * The only forwarder here whose callback comes from CamDevice instead of MakerInterface; it is
     * built the same way.
     */
    interface CamDeviceStateCallbackForwarder extends CallbackForwarder, CamDevice.StateCallback {
        static CamDeviceStateCallbackForwarder newInstance(CamDevice.StateCallback target, Handler handler) {
            return forward(CamDeviceStateCallbackForwarder.class, target, handler);
        }
    }

    interface ColorTemperatureCallbackForwarder extends CallbackForwarder, MakerInterface.ColorTemperatureCallback {
        static ColorTemperatureCallbackForwarder newInstance(MakerInterface.ColorTemperatureCallback target, Handler handler) {
            return forward(ColorTemperatureCallbackForwarder.class, target, handler);
        }
    }

    /**
     * The callback type is MakerInterface.CompositionGuideEventCallback even though the
     * forwarder's name leaves out "Event".
     */
    interface CompositionGuideCallbackForwarder extends CallbackForwarder, MakerInterface.CompositionGuideEventCallback {
        static CompositionGuideCallbackForwarder newInstance(MakerInterface.CompositionGuideEventCallback target, Handler handler) {
            return forward(CompositionGuideCallbackForwarder.class, target, handler);
        }
    }

    interface DistanceMeasureCallbackForwarder extends CallbackForwarder, MakerInterface.DistanceMeasureCallback {
        static DistanceMeasureCallbackForwarder newInstance(MakerInterface.DistanceMeasureCallback target, Handler handler) {
            return forward(DistanceMeasureCallbackForwarder.class, target, handler);
        }
    }

    interface DofMultiInfoCallbackForwarder extends CallbackForwarder, MakerInterface.DofMultiInfoCallback {
        static DofMultiInfoCallbackForwarder newInstance(MakerInterface.DofMultiInfoCallback target, Handler handler) {
            return forward(DofMultiInfoCallbackForwarder.class, target, handler);
        }
    }

    interface DofSingleInfoCallbackForwarder extends CallbackForwarder, MakerInterface.DofSingleInfoCallback {
        static DofSingleInfoCallbackForwarder newInstance(MakerInterface.DofSingleInfoCallback target, Handler handler) {
            return forward(DofSingleInfoCallbackForwarder.class, target, handler);
        }
    }

    interface DynamicShotCaptureDurationCallbackForwarder extends CallbackForwarder, MakerInterface.DynamicShotCaptureDurationCallback {
        static DynamicShotCaptureDurationCallbackForwarder newInstance(MakerInterface.DynamicShotCaptureDurationCallback target, Handler handler) {
            return forward(DynamicShotCaptureDurationCallbackForwarder.class, target, handler);
        }
    }

    interface DynamicShotInfoCallbackForwarder extends CallbackForwarder, MakerInterface.DynamicShotInfoCallback {
        static DynamicShotInfoCallbackForwarder newInstance(MakerInterface.DynamicShotInfoCallback target, Handler handler) {
            return forward(DynamicShotInfoCallbackForwarder.class, target, handler);
        }
    }

    interface EvCompensationValueCallbackForwarder extends CallbackForwarder, MakerInterface.EvCompensationValueCallback {
        static EvCompensationValueCallbackForwarder newInstance(MakerInterface.EvCompensationValueCallback target, Handler handler) {
            return forward(EvCompensationValueCallbackForwarder.class, target, handler);
        }
    }

    interface ExposureTimeCallbackForwarder extends CallbackForwarder, MakerInterface.ExposureTimeCallback {
        static ExposureTimeCallbackForwarder newInstance(MakerInterface.ExposureTimeCallback target, Handler handler) {
            return forward(ExposureTimeCallbackForwarder.class, target, handler);
        }
    }

    interface FaceAlignmentEventCallbackForwarder extends CallbackForwarder, MakerInterface.FaceAlignmentEventCallback {
        static FaceAlignmentEventCallbackForwarder newInstance(MakerInterface.FaceAlignmentEventCallback target, Handler handler) {
            return forward(FaceAlignmentEventCallbackForwarder.class, target, handler);
        }
    }

    interface FaceDetectionInfoCallbackForwarder extends CallbackForwarder, MakerInterface.FaceDetectionInfoCallback {
        static FaceDetectionInfoCallbackForwarder newInstance(MakerInterface.FaceDetectionInfoCallback target, Handler handler) {
            return forward(FaceDetectionInfoCallbackForwarder.class, target, handler);
        }
    }

    interface FaceLandmarkEventCallbackForwarder extends CallbackForwarder, MakerInterface.FaceLandmarkEventCallback {
        static FaceLandmarkEventCallbackForwarder newInstance(MakerInterface.FaceLandmarkEventCallback target, Handler handler) {
            return forward(FaceLandmarkEventCallbackForwarder.class, target, handler);
        }
    }

    interface FaceRecognitionEventCallbackForwarder extends CallbackForwarder, MakerInterface.FaceRecognitionEventCallback {
        static FaceRecognitionEventCallbackForwarder newInstance(MakerInterface.FaceRecognitionEventCallback target, Handler handler) {
            return forward(FaceRecognitionEventCallbackForwarder.class, target, handler);
        }
    }

    interface FacialAttributeEventCallbackForwarder extends CallbackForwarder, MakerInterface.FacialAttributeEventCallback {
        static FacialAttributeEventCallbackForwarder newInstance(MakerInterface.FacialAttributeEventCallback target, Handler handler) {
            return forward(FacialAttributeEventCallbackForwarder.class, target, handler);
        }
    }

    interface FoodEventCallbackForwarder extends CallbackForwarder, MakerInterface.FoodEventCallback {
        static FoodEventCallbackForwarder newInstance(MakerInterface.FoodEventCallback target, Handler handler) {
            return forward(FoodEventCallbackForwarder.class, target, handler);
        }
    }

    interface GestureAttributeEventCallbackForwarder extends CallbackForwarder, MakerInterface.GestureAttributeEventCallback {
        static GestureAttributeEventCallbackForwarder newInstance(MakerInterface.GestureAttributeEventCallback target, Handler handler) {
            return forward(GestureAttributeEventCallbackForwarder.class, target, handler);
        }
    }

    interface HandGestureEventCallbackForwarder extends CallbackForwarder, MakerInterface.HandGestureEventCallback {
        static HandGestureEventCallbackForwarder newInstance(MakerInterface.HandGestureEventCallback target, Handler handler) {
            return forward(HandGestureEventCallbackForwarder.class, target, handler);
        }
    }

    interface HumanTrackingEventCallbackForwarder extends CallbackForwarder, MakerInterface.HumanTrackingEventCallback {
        static HumanTrackingEventCallbackForwarder newInstance(MakerInterface.HumanTrackingEventCallback target, Handler handler) {
            return forward(HumanTrackingEventCallbackForwarder.class, target, handler);
        }
    }

    interface IntelligentGuideEventCallbackForwarder extends CallbackForwarder, MakerInterface.IntelligentGuideEventCallback {
        static IntelligentGuideEventCallbackForwarder newInstance(MakerInterface.IntelligentGuideEventCallback target, Handler handler) {
            return forward(IntelligentGuideEventCallbackForwarder.class, target, handler);
        }
    }

    interface LensDirtyDetectCallbackForwarder extends CallbackForwarder, MakerInterface.LensDirtyDetectCallback {
        static LensDirtyDetectCallbackForwarder newInstance(MakerInterface.LensDirtyDetectCallback target, Handler handler) {
            return forward(LensDirtyDetectCallbackForwarder.class, target, handler);
        }
    }

    interface LensInfoCallbackForwarder extends CallbackForwarder, MakerInterface.LensInfoCallback {
        static LensInfoCallbackForwarder newInstance(MakerInterface.LensInfoCallback target, Handler handler) {
            return forward(LensInfoCallbackForwarder.class, target, handler);
        }
    }

    interface LensSuggestionCallbackForwarder extends CallbackForwarder, MakerInterface.LensSuggestionCallback {
        static LensSuggestionCallbackForwarder newInstance(MakerInterface.LensSuggestionCallback target, Handler handler) {
            return forward(LensSuggestionCallbackForwarder.class, target, handler);
        }
    }

    interface LightConditionCallbackForwarder extends CallbackForwarder, MakerInterface.LightConditionCallback {
        static LightConditionCallbackForwarder newInstance(MakerInterface.LightConditionCallback target, Handler handler) {
            return forward(LightConditionCallbackForwarder.class, target, handler);
        }
    }

    interface LiveHdrStateCallbackForwarder extends CallbackForwarder, MakerInterface.LiveHdrStateCallback {
        static LiveHdrStateCallbackForwarder newInstance(MakerInterface.LiveHdrStateCallback target, Handler handler) {
            return forward(LiveHdrStateCallbackForwarder.class, target, handler);
        }
    }

    interface MultiViewInfoCallbackForwarder extends CallbackForwarder, MakerInterface.MultiViewInfoCallback {
        static MultiViewInfoCallbackForwarder newInstance(MakerInterface.MultiViewInfoCallback target, Handler handler) {
            return forward(MultiViewInfoCallbackForwarder.class, target, handler);
        }
    }

    interface ObjectTrackingInfoCallbackForwarder extends CallbackForwarder, MakerInterface.ObjectTrackingInfoCallback {
        static ObjectTrackingInfoCallbackForwarder newInstance(MakerInterface.ObjectTrackingInfoCallback target, Handler handler) {
            return forward(ObjectTrackingInfoCallbackForwarder.class, target, handler);
        }
    }

    interface OutFocusEventCallbackForwarder extends CallbackForwarder, MakerInterface.OutFocusEventCallback {
        static OutFocusEventCallbackForwarder newInstance(MakerInterface.OutFocusEventCallback target, Handler handler) {
            return forward(OutFocusEventCallbackForwarder.class, target, handler);
        }
    }

    interface PalmDetectionEventCallbackForwarder extends CallbackForwarder, MakerInterface.PalmDetectionEventCallback {
        static PalmDetectionEventCallbackForwarder newInstance(MakerInterface.PalmDetectionEventCallback target, Handler handler) {
            return forward(PalmDetectionEventCallbackForwarder.class, target, handler);
        }
    }

    /**
     * Wraps MakerInterface.PanoramaEventCallback even though the forwarder's name leaves out
     * "Event".
     */
    interface PanoramaCallbackForwarder extends CallbackForwarder, MakerInterface.PanoramaEventCallback {
        static PanoramaCallbackForwarder newInstance(MakerInterface.PanoramaEventCallback target, Handler handler) {
            return forward(PanoramaCallbackForwarder.class, target, handler);
        }
    }

    interface PictureCallbackForwarder extends CallbackForwarder, MakerInterface.PictureCallback {
        static PictureCallbackForwarder newInstance(MakerInterface.PictureCallback target, Handler handler) {
            return forward(PictureCallbackForwarder.class, target, handler);
        }
    }

    /**
     * Wraps MakerInterface.PostProcessorStatusCallback even though the forwarder's name leaves out
     * "Status".
     */
    interface PostProcessorCallbackForwarder extends CallbackForwarder, MakerInterface.PostProcessorStatusCallback {
        static PostProcessorCallbackForwarder newInstance(MakerInterface.PostProcessorStatusCallback target, Handler handler) {
            return forward(PostProcessorCallbackForwarder.class, target, handler);
        }
    }

    interface PreviewCallbackForwarder extends CallbackForwarder, MakerInterface.PreviewCallback {
        static PreviewCallbackForwarder newInstance(MakerInterface.PreviewCallback target, Handler handler) {
            return forward(PreviewCallbackForwarder.class, target, handler);
        }
    }

    interface PreviewSnapShotCallbackForwarder extends CallbackForwarder, MakerInterface.PreviewSnapShotCallback {
        static PreviewSnapShotCallbackForwarder newInstance(MakerInterface.PreviewSnapShotCallback target, Handler handler) {
            return forward(PreviewSnapShotCallbackForwarder.class, target, handler);
        }
    }

    interface PreviewStateCallbackForwarder extends CallbackForwarder, MakerInterface.PreviewStateCallback {
        static PreviewStateCallbackForwarder newInstance(MakerInterface.PreviewStateCallback target, Handler handler) {
            return forward(PreviewStateCallbackForwarder.class, target, handler);
        }
    }

    interface QRCodeDetectionEventCallbackForwarder extends CallbackForwarder, MakerInterface.QRCodeDetectionEventCallback {
        static QRCodeDetectionEventCallbackForwarder newInstance(MakerInterface.QRCodeDetectionEventCallback target, Handler handler) {
            return forward(QRCodeDetectionEventCallbackForwarder.class, target, handler);
        }
    }

    interface RawPictureCallbackForwarder extends CallbackForwarder, MakerInterface.RawPictureCallback {
        static RawPictureCallbackForwarder newInstance(MakerInterface.RawPictureCallback target, Handler handler) {
            return forward(RawPictureCallbackForwarder.class, target, handler);
        }
    }

    interface RecordStateCallbackForwarder extends CallbackForwarder, MakerInterface.RecordStateCallback {
        static RecordStateCallbackForwarder newInstance(MakerInterface.RecordStateCallback target, Handler handler) {
            return forward(RecordStateCallbackForwarder.class, target, handler);
        }
    }

    interface STPictureCallbackForwarder extends CallbackForwarder, MakerInterface.STPictureCallback {
        static STPictureCallbackForwarder newInstance(MakerInterface.STPictureCallback target, Handler handler) {
            return forward(STPictureCallbackForwarder.class, target, handler);
        }
    }

    interface SceneDetectionEventCallbackForwarder extends CallbackForwarder, MakerInterface.SceneDetectionEventCallback {
        static SceneDetectionEventCallbackForwarder newInstance(MakerInterface.SceneDetectionEventCallback target, Handler handler) {
            return forward(SceneDetectionEventCallbackForwarder.class, target, handler);
        }
    }

    interface SceneDetectionInfoCallbackForwarder extends CallbackForwarder, MakerInterface.SceneDetectionInfoCallback {
        static SceneDetectionInfoCallbackForwarder newInstance(MakerInterface.SceneDetectionInfoCallback target, Handler handler) {
            return forward(SceneDetectionInfoCallbackForwarder.class, target, handler);
        }
    }

    interface SensorSensitivityCallbackForwarder extends CallbackForwarder, MakerInterface.SensorSensitivityCallback {
        static SensorSensitivityCallbackForwarder newInstance(MakerInterface.SensorSensitivityCallback target, Handler handler) {
            return forward(SensorSensitivityCallbackForwarder.class, target, handler);
        }
    }

    interface SingleBokehEventCallbackForwarder extends CallbackForwarder, MakerInterface.SingleBokehEventCallback {
        static SingleBokehEventCallbackForwarder newInstance(MakerInterface.SingleBokehEventCallback target, Handler handler) {
            return forward(SingleBokehEventCallbackForwarder.class, target, handler);
        }
    }

    interface SlowMotionEventDetectionEventCallbackForwarder extends CallbackForwarder, MakerInterface.SlowMotionEventDetectionEventCallback {
        static SlowMotionEventDetectionEventCallbackForwarder newInstance(MakerInterface.SlowMotionEventDetectionEventCallback target, Handler handler) {
            return forward(SlowMotionEventDetectionEventCallbackForwarder.class, target, handler);
        }
    }

    interface SmartScanEventCallbackForwarder extends CallbackForwarder, MakerInterface.SmartScanEventCallback {
        static SmartScanEventCallbackForwarder newInstance(MakerInterface.SmartScanEventCallback target, Handler handler) {
            return forward(SmartScanEventCallbackForwarder.class, target, handler);
        }
    }

    interface StarEffectEventCallbackForwarder extends CallbackForwarder, MakerInterface.StarEffectEventCallback {
        static StarEffectEventCallbackForwarder newInstance(MakerInterface.StarEffectEventCallback target, Handler handler) {
            return forward(StarEffectEventCallbackForwarder.class, target, handler);
        }
    }

    /**
     * Wraps MakerInterface.StateCallback, which is not the CamDevice.StateCallback that
     * CamDeviceStateCallbackForwarder wraps; the two are separate types and are not
     * interchangeable.
     */
    interface StateCallbackForwarder extends CallbackForwarder, MakerInterface.StateCallback {
        static StateCallbackForwarder newInstance(MakerInterface.StateCallback target, Handler handler) {
            return forward(StateCallbackForwarder.class, target, handler);
        }
    }

    interface StillCaptureProgressCallbackForwarder extends CallbackForwarder, MakerInterface.StillCaptureProgressCallback {
        static StillCaptureProgressCallbackForwarder newInstance(MakerInterface.StillCaptureProgressCallback target, Handler handler) {
            return forward(StillCaptureProgressCallbackForwarder.class, target, handler);
        }
    }

    interface SuperSlowMotionInfoCallbackForwarder extends CallbackForwarder, MakerInterface.SuperSlowMotionInfoCallback {
        static SuperSlowMotionInfoCallbackForwarder newInstance(MakerInterface.SuperSlowMotionInfoCallback target, Handler handler) {
            return forward(SuperSlowMotionInfoCallbackForwarder.class, target, handler);
        }
    }

    interface SwFaceDetectionEventCallbackForwarder extends CallbackForwarder, MakerInterface.SwFaceDetectionEventCallback {
        static SwFaceDetectionEventCallbackForwarder newInstance(MakerInterface.SwFaceDetectionEventCallback target, Handler handler) {
            return forward(SwFaceDetectionEventCallbackForwarder.class, target, handler);
        }
    }

    interface ThumbnailCallbackForwarder extends CallbackForwarder, MakerInterface.ThumbnailCallback {
        static ThumbnailCallbackForwarder newInstance(MakerInterface.ThumbnailCallback target, Handler handler) {
            return forward(ThumbnailCallbackForwarder.class, target, handler);
        }
    }

    interface TouchAeStateCallbackForwarder extends CallbackForwarder, MakerInterface.TouchAeStateCallback {
        static TouchAeStateCallbackForwarder newInstance(MakerInterface.TouchAeStateCallback target, Handler handler) {
            return forward(TouchAeStateCallbackForwarder.class, target, handler);
        }
    }

    interface WideSelfieEventCallbackForwarder extends CallbackForwarder, MakerInterface.WideSelfieEventCallback {
        static WideSelfieEventCallbackForwarder newInstance(MakerInterface.WideSelfieEventCallback target, Handler handler) {
            return forward(WideSelfieEventCallbackForwarder.class, target, handler);
        }
    }

    /**
     * The last forwarder follows the same pattern: toString on its proxies prints
     * ZoomLockStateCallbackForwarder around the target, and cancelling clears only this
     * forwarder's pending calls.
     */
    interface ZoomLockStateCallbackForwarder extends CallbackForwarder, MakerInterface.ZoomLockStateCallback {
        static ZoomLockStateCallbackForwarder newInstance(MakerInterface.ZoomLockStateCallback target, Handler handler) {
            return forward(ZoomLockStateCallbackForwarder.class, target, handler);
        }
    }
}
