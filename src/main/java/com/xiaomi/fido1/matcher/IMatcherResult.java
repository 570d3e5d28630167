/*
 * Carries one match outcome (an int result plus two nullable strings) through a Parcel. The Parcel
 * constructor must read the fields in the same order that writeToParcel writes them (int, then
 * uvt, then userId), or values land in the wrong fields.
 */
package com.xiaomi.fido1.matcher;

import android.os.Parcel;
import android.os.Parcelable;

public class IMatcherResult implements Parcelable {
    /**
     * Holds 5 until a caller or a parcel sets another value.
     */
    public int result = 5;
    public String uvt = null;
    public String userId = null;

    public static final Parcelable.Creator<IMatcherResult> CREATOR = new Parcelable.Creator<IMatcherResult>() {

        @Override
        public IMatcherResult createFromParcel(Parcel source) {
            return new IMatcherResult(source);
        }

        @Override
        public IMatcherResult[] newArray(int size) {
            return new IMatcherResult[size];
        }
    };

    public IMatcherResult() {
    }

    public IMatcherResult(Parcel source) {
        result = source.readInt();
        uvt = source.readString();
        userId = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeString(uvt);
        dest.writeString(userId);
    }
}
