/*
 * Runs binder transactions through a content provider. EchoProvider's binder records the byte
 * array it reads and replies with twice the transaction code, and BinderOverProvider sends calls
 * to it by content URI.
 */
package com.dorbeno.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceOverProviderTest {
    /**
     * Static so the test can read what the provider's binder saw.
     */
    static byte[] received;

    public static class EchoProvider extends ServiceOverProvider {
        @Override
        protected Binder createBinder() {
            return new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                    received = data.createByteArray();
                    if (reply != null) {
                        reply.writeInt(code * 2);
                    }
                    return true;
                }
            };
        }
    }

    @Test
    public void binderCallsCrossTheProviderIntact() throws Exception {
        Robolectric.setupContentProvider(EchoProvider.class, "test.binder");
        BinderOverProvider binder = new BinderOverProvider(RuntimeEnvironment.getApplication(),
                Uri.parse("content://test.binder/svc"));
        // The bytes cover zero and both sides of the sign boundary, and each must arrive
        // unchanged.
        byte[] payload = { 1, (byte) 0x80, (byte) 0xff, 0x7f, 0 };

        Parcel data = Parcel.obtain();
        data.writeByteArray(payload);
        Parcel reply = Parcel.obtain();
        binder.transact(21, data, reply, 0);
        assertArrayEquals(payload, received);
        // Code 21 doubled by the echo binder gives 42.
        assertEquals(42, reply.readInt());

        // Cleared so the next assertion shows the one-way call reached the binder; with
        // FLAG_ONEWAY and no reply parcel, the binder skips writing a reply.
        received = null;
        binder.transact(22, data, null, IBinder.FLAG_ONEWAY);
        assertArrayEquals(payload, received);
    }
}
