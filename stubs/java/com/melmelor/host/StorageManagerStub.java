/*
 * Host stand-in for Android's storage volume under Robolectric, whose StorageManager has no
 * volumes; Robolectric's other StorageManager methods stay. Registered for every run as a shadow
 * in src/test/resources/robolectric.properties.
 * Every path is on the default volume, and its allocatable space is the usable space of the
 * external storage folder's file system.
 */
package com.melmelor.host;

import android.os.Environment;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.UUID;

@Implements(StorageManager.class)
public class StorageManagerStub extends ShadowStorageManager {
    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
