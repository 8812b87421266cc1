package it.developing.ico2k2.luckyplayer.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the binder between the app and PlayService's own process (android:process in the
 * manifest), which Robolectric runs in one process: each Message crosses as a parcelled copy, so
 * the sender may recycle or reuse its own at once, as the app does; the copy's replyTo crosses back
 * the same way.
 */
public class CrossProcessBinder extends Binder {
    private final IBinder target;

    public CrossProcessBinder(IBinder target) {
        this.target = target;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface("android.os.IMessenger");
        data.readInt();
        Message copy = Message.CREATOR.createFromParcel(data);
        if (copy.replyTo != null)
            copy.replyTo = new Messenger(new CrossProcessBinder(copy.replyTo.getBinder()));
        new Messenger(target).send(copy);
        return true;
    }
}
