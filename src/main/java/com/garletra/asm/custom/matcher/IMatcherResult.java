/*
 * Carries a matcher result ordinal, UVT and user id in a Message or Parcel; the Parcel constructor
 * must read the int and then the two strings in the order writeToParcel writes them.
 */
package com.garletra.asm.custom.matcher;

import android.os.Parcel;
import android.os.Parcelable;

public class IMatcherResult implements Parcelable {
    public int result = 5;
    public String uvt = null;
    public String userId = null;
    
    public IMatcherResult() {
    }
    public IMatcherResult(Parcel in) {
        result = in.readInt();
        uvt = in.readString();
        userId = in.readString();
    }

	@Override
	public int describeContents() {
			return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int arg1) {
			out.writeInt(result);
			out.writeString(uvt);
			out.writeString(userId);
	}
	
	/**
	 * CREATOR is the static field the Parcelable mechanism requires in order to rebuild instances
	 * and arrays.
	 */
	public static final Parcelable.Creator<IMatcherResult> CREATOR = new Parcelable.Creator<IMatcherResult>() {
		@Override
		public IMatcherResult[] newArray(int size) {
				return new IMatcherResult[size];
		}
						
		@Override
		public IMatcherResult createFromParcel(Parcel in) {
				return new IMatcherResult(in);
		}
	};
    
}//class
