/*
 * Checks StorageManager's free-space tests for internal and external storage: a request for 1 byte
 * passes, and one for Long.MAX_VALUE, which no volume can hold, fails.
 */
package app.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void freeSpaceMustExceedTheThreshold() {
        // The second constructor argument is null here, and both space checks are still expected
        // to answer.
        StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication(), null);
        assertTrue(storage.hasEnoughSpaceOnInternal(1));
        assertFalse(storage.hasEnoughSpaceOnInternal(Long.MAX_VALUE));
        assertTrue(storage.hasEnoughSpaceOnExternal(1));
        assertFalse(storage.hasEnoughSpaceOnExternal(Long.MAX_VALUE));
    }
}
