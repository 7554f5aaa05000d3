/*
 * Client-side base for binder interface proxies: it holds the remote IBinder and the interface
 * descriptor. A subclass gets a request parcel already stamped with the descriptor, writes its
 * arguments, then sends it two-way with transactAndRead or fire-and-forget with transactOneWay.
 * Both send methods recycle the data parcel, so callers must not touch it afterwards.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder interface proxies.
 */
public abstract class InterfaceProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected InterfaceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * The descriptor token comes first so the receiving stub's enforceInterface check matches.
     */
    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Throws on binder exceptions. */
    protected final void transactAndRead(int code, Parcel data) throws RemoteException {
        // The reply is only checked for a remote exception and then recycled, so no return values
        // reach the caller.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    // Sends the given transaction code as a one-way call; a RemoteException is rethrown undeclared
    protected final void transactOneWay(int code, Parcel data) {
        try {
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            data.recycle();
        }
    }

    /**
     * The cast is erased at runtime, so the checked RemoteException passes through undeclared. The
     * return type lets callers write "throw sneakyThrow(e)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
