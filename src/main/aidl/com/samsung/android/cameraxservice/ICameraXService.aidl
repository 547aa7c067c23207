package com.samsung.android.cameraxservice;

import android.os.Bundle;
import android.view.Surface;
import com.samsung.android.cameraxservice.data.CaptureResultConfig;
import com.samsung.android.cameraxservice.data.ProcessParameters;
import com.samsung.android.cameraxservice.data.ProcessorConfig;

/**
 * The service interface of the camera x service. A client passes its ICameraXServiceCallback
 * binder in the bundle of initialize under "ClientCallback"; that binder names the client in
 * every later call.
 */
interface ICameraXService {
    void initialize(in ProcessorConfig config, in Bundle info);
    void deInitialize(IBinder clientBinder);
    void prepareProcess(IBinder clientBinder, in CaptureResultConfig config, int orientation);
    void prepareCaptureResult(IBinder clientBinder, int index, in CaptureResultConfig config);
    void setProcessorParameter(IBinder clientBinder, in ProcessParameters parameter);
    Surface getServicePreviewSurface(IBinder clientBinder);
    Surface getServicePictureSurface(IBinder clientBinder);
}
