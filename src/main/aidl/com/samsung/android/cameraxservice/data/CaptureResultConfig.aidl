package com.samsung.android.cameraxservice.data; parcelable CaptureResultConfig;
