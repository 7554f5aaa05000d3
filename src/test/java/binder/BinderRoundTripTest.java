/*
 * Checks two proxy/stub base-class pairs, RemoteProxy/RemoteStub and InterfaceProxy/InterfaceStub,
 * by passing the stub object itself as the proxy's IBinder, so each call is handled in the same
 * process. Each pair gets a call that must reach the stub's dispatch method with its argument
 * intact. Each pair also gets a proxy built with a different descriptor, whose call must end in a
 * SecurityException. The InterfaceProxy pair also checks a one-way call with its own transaction
 * code.
 */
package binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.InterfaceProxy;
import ipc.InterfaceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // library code: no need for the app's own Application
public class BinderRoundTripTest {
    /**
     * Descriptor shared by every stub and the matching proxies here; a proxy built with any other
     * string is expected to be refused.
     */
    private static final String DESC = "test.IDoubler";

    /** Replies with twice the int it was sent. */
    static class DoublerStub extends RemoteStub {
        DoublerStub() { super(DESC); }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            // Reads the single int that twice writes, in the same order it was written.
            int value = data.readInt();
            reply.writeNoException();
            // 21 comes back as 42, which the first test asserts.
            reply.writeInt(value * 2);
            return true;
        }
    }

    static class DoublerProxy extends RemoteProxy {
        DoublerProxy(IBinder binder, String descriptor) { super(binder, descriptor); }

        int twice(int value) throws RemoteException {
            Parcel in = obtainParcel();
            in.writeInt(value);
            Parcel reply = transact(IBinder.FIRST_CALL_TRANSACTION, in);
            // The reply is recycled in finally, so it is released even when readInt throws.
            try { return reply.readInt(); } finally { reply.recycle(); }
        }
    }

    /** Remembers the int it was sent. */
    static class RecordingStub extends InterfaceStub {
        /**
         * Hold the value and transaction code of the most recent call that was dispatched; the
         * test reads them directly after each call.
         */
        int received, code;
        RecordingStub() { super(DESC); }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            received = data.readInt();
            // The null guard lets a call that supplies no reply parcel pass through dispatch
            // without failing here.
            if (reply != null) reply.writeNoException();
            return true;
        }
    }

    static class RecordingProxy extends InterfaceProxy {
        RecordingProxy(IBinder binder, String descriptor) { super(binder, descriptor); }

        void put(int value) throws RemoteException {
            Parcel data = obtainRequestParcel();
            data.writeInt(value);
            transactAndRead(IBinder.FIRST_CALL_TRANSACTION, data);
        }

        void putOneWay(int code, int value) {
            Parcel data = obtainRequestParcel();
            data.writeInt(value);
            transactOneWay(code, data);
        }
    }

    @Test
    public void remoteProxyCallReachesStubAndTokenIsChecked() throws Exception {
        DoublerStub stub = new DoublerStub();
        // For its own descriptor the stub answers queryLocalInterface with itself.
        assertSame(stub, stub.queryLocalInterface(DESC));
        assertEquals(42, new DoublerProxy(stub, DESC).twice(21));
        try {
            // Same stub, but the proxy carries another descriptor, so the stub must refuse the
            // call before any reply is read.
            new DoublerProxy(stub, "other.IFace").twice(1);
            fail("a foreign interface token must be refused");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void interfaceProxyCallReachesStubAndTokenIsChecked() throws Exception {
        RecordingStub stub = new RecordingStub();
        new RecordingProxy(stub, DESC).put(7);
        assertEquals(7, stub.received);
        try {
            new RecordingProxy(stub, "other.IFace").put(9);
            fail("a foreign interface token must be refused");
        } catch (SecurityException expected) {
        }
        // The refused call never reached dispatchTransact, so received still holds the 7 from the
        // first put.
        assertEquals(7, stub.received);
        // One-way call with code FIRST_CALL_TRANSACTION + 1: the stub records both 8 and that
        // code, which shows a caller-chosen code reaches dispatch unchanged.
        new RecordingProxy(stub, DESC).putOneWay(IBinder.FIRST_CALL_TRANSACTION + 1, 8);
        assertEquals(8, stub.received);
        assertEquals(IBinder.FIRST_CALL_TRANSACTION + 1, stub.code);
    }
}
