package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
	protected RemoteStub(String descriptor) {
		// attachInterface lets queryLocalInterface return this object to callers in the same
		// process.
		this.attachInterface(this, descriptor);
	}
	
	@Override
	public final IBinder asBinder() {
		return this;
	}
	
	/**
	 * Override this method instead of {@link #onTransact}.
	 * It receives every transaction the base Binder did not handle; returns false by default.
	 */
	protected boolean dispatchTransaction(int code, Parcel data, Parcel result, int flags) {
		return false;
	}
	
	/**
	 * Final so no subclass can skip the token check; a mismatched token makes enforceInterface
	 * throw.
	 */
	@Override
	public final boolean onTransact(int code, Parcel data, Parcel result, int flags) throws RemoteException {
		boolean handled;
		if (code > 0x00FFFFFF) {
			// codes above the user range go to the base Binder first
			handled = super.onTransact(code, data, result, flags);
			if (handled)
				return true;
		} else {
			// User-range codes must start with the token written by writeInterfaceToken.
			data.enforceInterface(getInterfaceDescriptor());
		}
		return dispatchTransaction(code, data, result, flags);
	}
}
