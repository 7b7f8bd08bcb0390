/*
 * Reads content back through the app's content resolver to check two providers. An asset served
 * under the AssetProvider authority must match the bytes AssetManager opens. The file that
 * Utility.installApk puts in its install intent must be readable through the intent's data URI.
 */
package it.renvalor.stadio.ghs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.renvalor.stadio.guardianlib.Utility;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private byte[] read(Uri uri) throws Exception {
        // Both tests read through this path, so the bytes come from the provider behind the URI,
        // not from the file system.
        InputStream in = app.getContentResolver().openInputStream(uri);
        try {
            return in.readAllBytes();
        } finally {
            try {
                in.close();
            } catch (RuntimeException ex) {
                // Robolectric releases the descriptor by reflection into java.io, closed to it on this JVM
            }
        }
    }

    @Test
    public void assetProviderServesAnAssetsBytes() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("HellasVerona.public.pem")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, read(Uri.parse("content://it.renvalor.stadio.guardianlib.AssetProvider/HellasVerona.public.pem")));
    }

    @Test
    public void apkInstallSharesTheFileThroughTheFileProvider() throws Exception {
        File apk = new File(app.getFilesDir(), BuildConfig.APK_FILENAME);
        // The file must exist in the files directory under BuildConfig.APK_FILENAME before
        // installApk is called; its content is only marker text, checked at the end.
        Files.write(apk.toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.installApk(apk, activity, 1008);
        // installApk starts the installer for a result, so the intent is taken from the for-result
        // queue.
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("apk bytes", new String(read(install.getData()), StandardCharsets.UTF_8));
    }
}
