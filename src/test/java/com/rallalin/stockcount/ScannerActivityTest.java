/*
 * Checks that ScannerActivity requests the camera permission during setup only while the app lacks
 * it.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScannerActivityTest extends AppTestCase {

    @Test
    public void scannerAsksForTheCameraOnlyWhenNotGranted() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);

        // The grant is made on the application's shadow, so a second fresh activity starts with
        // permission and records no request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity granted = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
