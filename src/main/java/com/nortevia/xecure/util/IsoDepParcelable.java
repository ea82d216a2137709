/*
 * Wraps an IsoDep so it can be passed where a Parcelable is expected, without serialising it. The
 * constructor stores each new instance in a shared static field, and createFromParcel returns that
 * field, so a rebuild within the same process gives back the newest instance, or null if none was
 * ever created.
 */
package com.nortevia.xecure.util;

import android.nfc.tech.IsoDep;
import android.os.Parcel;
import android.os.Parcelable;

public class IsoDepParcelable implements Parcelable
{
	private IsoDep mIsoDep;
	/**
	 * A static field, so each constructor call overwrites the one shared reference.
	 */
	private static IsoDepParcelable mIsoDepParcelable = null;
	
	public IsoDepParcelable(IsoDep pIsoDep) 
	{
		mIsoDep = pIsoDep;
		mIsoDepParcelable = this;
	}
	
	public IsoDep getIsoDep()
	{
		return mIsoDep;
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		
	}
	
	public static final Parcelable.Creator<IsoDepParcelable> CREATOR = new Parcelable.Creator<IsoDepParcelable>() 
	{
		@Override
		public IsoDepParcelable createFromParcel(Parcel pSource) 
		{
			// Nothing is written to the parcel; hand back the most recently created instance
			return mIsoDepParcelable;
		}

		@Override
		public IsoDepParcelable[] newArray(int pSize) 
		{
			return new IsoDepParcelable[pSize];
		}
	};
}
