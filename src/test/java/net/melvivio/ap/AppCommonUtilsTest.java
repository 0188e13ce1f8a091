/*
 * Checks two helpers under Robolectric. The library path must be the package's nativeLibraryDir
 * with a file separator appended, and a system property lookup must give the property's value, or
 * an empty string for an unknown key.
 */
package net.melvivio.ap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCommonUtilsTest {

	@Test
	public void libraryPathIsTheInstalledNativeLibraryFolder() {
		Context context = RuntimeEnvironment.getApplication();
		// Setting nativeLibraryDir on the shadow package info for this package fixes the folder
		// that the assertion expects back from the context.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.nativeLibraryDir = "/data/app/test/lib/arm64";

		assertEquals("/data/app/test/lib/arm64" + File.separator, AppCommonUtils.getLibraryPath(context));
	}

	@Test
	public void systemPropertyGivesItsValueOrEmptyForAnUnknownKey() {
		assertEquals("35", AppCommonUtils.getSystemPropertyAsString("ro.build.version.sdk"));
		assertEquals("", AppCommonUtils.getSystemPropertyAsString("no.such.property.key"));
	}
}
