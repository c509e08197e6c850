/*
 * Tests the IReceiverService Binder proxy against a hand-written Binder that plays the other app's
 * service. The proxy must write the interface token, a presence flag and the Bundle, then read
 * back a no-exception marker and an int. The second test checks that asInterface gives null for no
 * binder and returns a binder's attached local interface without a proxy.
 */
package com.facebook.ppml.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest {
    /**
     * Must match the token the proxy writes, or enforceInterface in the receiver rejects the call.
     */
    private static final String DESCRIPTOR = "com.facebook.ppml.receiver.IReceiverService";

    /** Plays the receiving service of the other app: reads what the proxy sent and replies. */
    private static final class Receiver extends Binder {
        final List<String> received = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            // A flag of 1 comes before a Bundle and 0 stands for null, so sendEvents(null) is
            // recorded as "1 null".
            Bundle bundle = data.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(data);
            received.add(code + " " + (bundle == null ? null : bundle.getString("event")));
            reply.writeNoException();
            // Replies 10 on the first call and 20 on the second, so each asserted return shows the
            // proxy read this int after the no-exception marker.
            reply.writeInt(received.size() * 10);
            return true;
        }
    }

    @Test
    public void sendsTheBundleToTheReceiverAndAnswersItsReply() throws Exception {
        Receiver receiver = new Receiver();
        IReceiverService service = IReceiverService.Stub.asInterface(receiver);
        Bundle bundle = new Bundle();
        bundle.putString("event", "purchase");

        assertEquals(10, service.sendEvents(bundle));
        assertEquals(20, service.sendEvents(null));
        // Both calls arrive with code 1, the first transaction code, so sendEvents is sent as the
        // interface's first method.
        assertEquals("[1 purchase, 1 null]", receiver.received.toString());
        assertSame(receiver, service.asBinder());
    }

    @Test
    public void asInterfaceAnswersNullOrTheBindersOwnInterface() {
        assertNull(IReceiverService.Stub.asInterface(null));

        Binder binder = new Binder();
        IReceiverService local = new IReceiverService() {
            @Override
            public int sendEvents(Bundle bundle) {
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
        // queryLocalInterface now returns local for this descriptor, so asInterface hands it back
        // instead of wrapping the binder.
        binder.attachInterface(local, DESCRIPTOR);
        assertSame(local, IReceiverService.Stub.asInterface(binder));
    }
}
