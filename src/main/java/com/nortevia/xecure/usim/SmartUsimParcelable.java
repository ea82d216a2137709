package com.nortevia.xecure.usim;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.consortium.smartusim.SmartUsim;

/**
 * SmartUsim 클래스 Instance를 다른 액티비티로 넘기기 위한 클래스
 *
 */
public class SmartUsimParcelable implements Parcelable {

	private SmartUsim mSmartUsim = null;
	/**
	 * The wrappers written into a parcel, under the number written with them, for CREATOR to hand
	 * back: the SmartUsim itself is a live binding of this process.
	 */
	private static final SparseArray<SmartUsimParcelable> mSmartUsimParcelables = new SparseArray<SmartUsimParcelable>();
	private static int mNextNumber = 0;
	
	public SmartUsimParcelable(SmartUsim pSmartUsim) {
		this.mSmartUsim = pSmartUsim;
	}
	
	public SmartUsim getSmartUsim() {
		return mSmartUsim;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		synchronized (mSmartUsimParcelables) {
			mSmartUsimParcelables.put(++mNextNumber, this);
			dest.writeInt(mNextNumber);
		}
	}
	
	public static final Parcelable.Creator<SmartUsimParcelable> CREATOR = new Parcelable.Creator<SmartUsimParcelable>() {

		@Override
		public SmartUsimParcelable createFromParcel(Parcel parcel) {
			synchronized (mSmartUsimParcelables) {
				int aNumber = parcel.readInt();
				SmartUsimParcelable aResult = mSmartUsimParcelables.get(aNumber);
				mSmartUsimParcelables.remove(aNumber);
				return aResult;
			}
		}

		@Override
		public SmartUsimParcelable[] newArray(int size) {
			return new SmartUsimParcelable[size];
		}

	};

}
