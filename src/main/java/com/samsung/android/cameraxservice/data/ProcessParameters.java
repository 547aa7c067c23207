/*
 * Sends one named parameter across binder with a value of any type Parcel can write; the value
 * keeps its runtime type through the parcel.
 */
package com.samsung.android.cameraxservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One named processor parameter, e.g. "default_beauty_level" with an Integer or
 * "support_smart_beauty" with a Boolean.
 */
public class ProcessParameters implements Parcelable {
    private final String mName;
    private final Object mValue;

    public ProcessParameters(String name, Object value) {
        mName = name;
        mValue = value;
    }

    private ProcessParameters(Parcel in) {
        // The name is read before the value, the order writeToParcel uses; the class loader lets
        // readValue rebuild Parcelable values.
        this(in.readString(), in.readValue(ProcessParameters.class.getClassLoader()));
    }

    public static final Creator<ProcessParameters> CREATOR = new Creator<ProcessParameters>() {
        @Override
        public ProcessParameters createFromParcel(Parcel in) {
            return new ProcessParameters(in);
        }

        @Override
        public ProcessParameters[] newArray(int size) {
            return new ProcessParameters[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        // writeValue tags the value with its type, so an Integer or Boolean comes back as the same
        // boxed type; a value of a type Parcel can't write makes it throw.
        dest.writeValue(mValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }
}
