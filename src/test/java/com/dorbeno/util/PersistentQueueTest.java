/*
 * Checks that a blob whose file cannot be read is refused rather than queued. The JSON wrapper is
 * loaded and the queue initialised before the call.
 */
package com.dorbeno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.json.JacksonJsonWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersistentQueueTest {

    @Test
    public void aLogZipThatCannotBeReadIsNotQueued() {
        Application app = RuntimeEnvironment.getApplication();
        JacksonJsonWrapper.ensureLoaded();
        PersistentQueue.initQueue(app);
        BackendPersistentCommands.AppLogInfo log = new BackendPersistentCommands.AppLogInfo();
        log.setType("logs_sent");
        // gone.zip is never created, so reading it fails. sendBlobChunks must return false, and
        // the queue size must stay 0, with no partial chunks left behind.
        assertFalse(PersistentQueue.sendBlobChunks(log, "zip_data", new File(app.getFilesDir(), "gone.zip")));
        assertEquals(0, PersistentQueue.getQueueSize());
    }
}
