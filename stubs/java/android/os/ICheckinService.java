/*
 * Stand-in for the platform's android.os.ICheckinService binder interface, which the SDK 35
 * host no longer has. Calls stay in this process, so the Stub is the binder itself.
 */
package android.os;

public interface ICheckinService extends IInterface {
    boolean checkin() throws RemoteException;

    void reportCrashSync(byte[] crashData) throws RemoteException;

    void reportCrashAsync(byte[] crashData) throws RemoteException;

    void masterClear() throws RemoteException;

    void getParentalControlState(IParentalControlCallback p, String requestingApp)
            throws RemoteException;

    public static abstract class Stub extends Binder implements ICheckinService {
        private static final String DESCRIPTOR = "android.os.ICheckinService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here, where an AIDL-generated Stub would return a Proxy for
         * it.
         */
        public static ICheckinService asInterface(IBinder binder) {
            return binder == null ? null : (ICheckinService) binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
