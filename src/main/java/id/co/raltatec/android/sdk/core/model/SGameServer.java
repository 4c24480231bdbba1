/*
 * A server entry comes either from JSON, through the annotated keys, or from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same order of field types: long, long,
 * int, string, int flag, string, int. Adding or reordering a field means changing both, or the
 * values read back will shift.
 */
package id.co.raltatec.android.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A game server of the server list; Parcelable so the chosen one travels back in an Intent extra.
 */
public class SGameServer implements Parcelable {

	@SerializedName("id")
	private long mId;

	@SerializedName("server_id")
	private long mServerId;

	@SerializedName("number")
	private int mNumber;

	@SerializedName("name")
	private String mName;

	@SerializedName("under_maintenance")
	private boolean mUnderMaintenance;

	@SerializedName("address")
	private String mAddress;

	@SerializedName("version_code")
	private int mVersionCode;

	public SGameServer(long aId, long aServerId, int aNumber, String aName, boolean aUnderMaintenance, String aAddress, int aVersionCode) {
		mId = aId;
		mServerId = aServerId;
		mNumber = aNumber;
		mName = aName;
		mUnderMaintenance = aUnderMaintenance;
		mAddress = aAddress;
		mVersionCode = aVersionCode;
	}

	protected SGameServer(Parcel aIn) {
		// Java evaluates the arguments left to right, so the reads follow the writeToParcel order.
		// The maintenance flag is read back as true for any value other than 0.
		this(aIn.readLong(), aIn.readLong(), aIn.readInt(), aIn.readString(), aIn.readInt() != 0, aIn.readString(), aIn.readInt());
	}

	public long getId() {
		return mId;
	}

	public long getServerId() {
		return mServerId;
	}

	public int getNumber() {
		return mNumber;
	}

	public String getName() {
		return mName;
	}

	public boolean isUnderMaintenance() {
		return mUnderMaintenance;
	}

	public String getAddress() {
		return mAddress;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags) {
		aDest.writeLong(mId);
		aDest.writeLong(mServerId);
		aDest.writeInt(mNumber);
		aDest.writeString(mName);
		// The boolean travels as an int: 1 for true and 0 for false.
		aDest.writeInt(mUnderMaintenance ? 1 : 0);
		aDest.writeString(mAddress);
		aDest.writeInt(mVersionCode);
	}

	/**
	 * Parcelable requires this CREATOR to rebuild single objects and arrays from a Parcel.
	 */
	public static final Creator<SGameServer> CREATOR = new Creator<SGameServer>() {
		@Override
		public SGameServer createFromParcel(Parcel aIn) {
			return new SGameServer(aIn);
		}

		@Override
		public SGameServer[] newArray(int aSize) {
			return new SGameServer[aSize];
		}
	};
}
