/*
 * Defines a binder interface for asking another process for a track: a Bundle of parameters goes
 * out and a string comes back. Stub is the receiving side; it registers itself under the
 * descriptor and passes incoming calls to requestTrack. Proxy is the calling side, and asInterface
 * wraps a remote binder in one. Both sides must write and read the parcel fields in the same
 * order: token, Bundle presence flag, Bundle, then exception marker and result.
 */
package brouter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the external BRouter app's routing service (AIDL interface
 * btools.routingapp.IBRouterService, method getTrackFromParams), written out as aidl would.
 */
public interface BRouterServiceApi extends IInterface {

    /** Asks BRouter for a track; returns the track (e.g. GPX) or an error message, or null. */
    String requestTrack(Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements BRouterServiceApi {
        private static final String DESCRIPTOR = "btools.routingapp.IBRouterService";
        /**
         * Both sides must use the same code; FIRST_CALL_TRANSACTION is the lowest code open to
         * user-defined calls.
         */
        static final int TRANSACTION_getTrackFromParams = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Wraps a binder of the BRouter service, or returns the local implementation. */
        public static BRouterServiceApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder in this same process returns the stub itself, so calls skip parceling;
            // otherwise a Proxy forwards each call across processes.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof BRouterServiceApi) {
                return (BRouterServiceApi) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor, which lets a caller check which
            // interface this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getTrackFromParams) {
                data.enforceInterface(DESCRIPTOR);
                // A leading int of 0 means a null Bundle; any other value means a Bundle follows,
                // matching how Proxy writes it.
                Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                String result = requestTrack(params);
                // The no-exception marker must come before the result, because the proxy calls
                // readException before readString.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements BRouterServiceApi {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String requestTrack(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_getTrackFromParams, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both pooled parcels are recycled in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
