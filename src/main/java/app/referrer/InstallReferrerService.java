/*
 * Binder interface for fetching install referrer data as a Bundle from a remote service.
 * Stub.asInterface returns the local implementation when the binder belongs to this process, and
 * otherwise wraps it in Proxy2. Proxy2's getInstallReferrer writes the request Bundle into a
 * parcel, transacts, and reads the reply Bundle back.
 */
package app.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderProxy;
import binder.BinderStub;
import binder.ParcelUtils;

/**
 * Interface for Google Play Install Referrer API
 */
public interface InstallReferrerService extends IInterface {

    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class Stub extends BinderStub implements InstallReferrerService {

        public static InstallReferrerService asInterface(IBinder iBinder) {
            IInterface queryLocalInterface;
            if (iBinder == null) {
                // A null binder gives a null service, so callers must check the result.
                return null;
            }
            queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            return queryLocalInterface instanceof InstallReferrerService ? (InstallReferrerService) queryLocalInterface : new Proxy2(iBinder);
        }

        public static class Proxy2 extends BinderProxy implements InstallReferrerService {
            public Proxy2(IBinder binder) {
                super(binder);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel obtain = newData();
                ParcelUtils.writeParcelable(obtain, bundle);
                Parcel obtainAndWriteInterfaceToken = transactAndReadReply(obtain);
                Bundle bundle2 = ParcelUtils.readParcelable(obtainAndWriteInterfaceToken, Bundle.CREATOR);
                // The reply parcel is recycled only after the Bundle has been read from it.
                obtainAndWriteInterfaceToken.recycle();
                return bundle2;
            }
        }
    }
}
