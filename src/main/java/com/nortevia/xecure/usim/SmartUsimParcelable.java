package com.nortevia.xecure.usim;

import android.os.Parcel;
import android.os.Parcelable;

import com.consortium.smartusim.SmartUsim;

/**
 * SmartUsim 클래스 Instance를 다른 액티비티로 넘기기 위한 클래스
 *
 */
public class SmartUsimParcelable implements Parcelable {

	private SmartUsim mSmartUsim = null;
	private static SmartUsimParcelable mSmartUsimParcelable;
	
	public SmartUsimParcelable(SmartUsim p_SmartUsim) {
		this.mSmartUsim = p_SmartUsim;
		// The static field keeps the newest wrapper for CREATOR to hand back.
		mSmartUsimParcelable = SmartUsimParcelable.this;
	}
	
	public SmartUsim getSmartUsim() {
		return mSmartUsim;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel arg0, int arg1) {

	}
	
	public static final Parcelable.Creator<SmartUsimParcelable> CREATOR = new Parcelable.Creator<SmartUsimParcelable>() {

		@Override
		public SmartUsimParcelable createFromParcel(Parcel parcel) {
			return mSmartUsimParcelable;
		}

		@Override
		public SmartUsimParcelable[] newArray(int size) {
			return new SmartUsimParcelable[size];
		}

	};

}
