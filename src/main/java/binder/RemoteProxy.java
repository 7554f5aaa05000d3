/*
 * Base for client-side Binder proxies. Subclasses take a Parcel from obtainParcel, which already
 * holds the interface token, fill it, and pass it to transact, which sends it and returns the
 * reply.
 */
package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
	private final IBinder binder;
	private final String descriptor;

	protected RemoteProxy(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	@Override
	public final IBinder asBinder() {
		return binder;
	}

	/**
	 * Always recycles input. On failure it also recycles output and rethrows; otherwise the caller
	 * owns the returned reply and must recycle it.
	 */
	protected final Parcel transact(int code, Parcel input) throws RemoteException {
		Parcel output = Parcel.obtain();
		try {
			binder.transact(code, input, output, 0);
			output.readException();
		} catch (RuntimeException | RemoteException ex) {
			output.recycle();
			throw ex;
		} finally {
			input.recycle();
		}
		return output;
	}

	/**
	 * Obtains a Parcel with the interface token written; {@link #transact} recycles it.
	 */
	protected final Parcel obtainParcel() {
		Parcel parcel = Parcel.obtain();
		parcel.writeInterfaceToken(descriptor);
		return parcel;
	}
}
