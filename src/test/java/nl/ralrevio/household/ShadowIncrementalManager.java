/*
 * Makes IncrementalManager.isIncrementalFileFd answer true for every file descriptor, whatever
 * file it refers to, whenever tests run under Robolectric.
 */
package nl.ralrevio.household;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets Robolectric's package parser read an APK's signers from a plain file. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
