/*
 * Stand-in for the platform's android.os.IParentalControlCallback, which the SDK 35 host no
 * longer has.
 */
package android.os;

import com.google.android.net.ParentalControlState;

public interface IParentalControlCallback {
    void onResult(ParentalControlState state) throws RemoteException;
}
