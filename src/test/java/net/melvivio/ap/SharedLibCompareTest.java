/*
 * Checks integrityCheckSo against a zip that serves as the APK and library files written to the
 * app's lib folder under /data/data. Each test points the package's sourceDir at its APK, writes
 * installed libraries and then checks the return code. The code is 0 when every installed file
 * matches, 1 when one differs, and -1 when libraries exist but the APK cannot be read.
 */
package net.melvivio.ap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedLibCompareTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Context context;
	private File installed;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The folder is a fixed path outside the temporary folder, so tearDown has to remove it
		// itself.
		installed = new File("/data/data/" + context.getPackageName() + "/lib");
		installed.mkdirs();
	}

	@After
	public void tearDown() throws IOException {
		// Paths are deleted in reverse sorted order so that children go before their folders,
		// because File.delete fails on a directory that is not empty.
		try (Stream<File> files = Files.walk(installed.getParentFile().toPath()).map(path -> path.toFile())) {
			files.sorted(Comparator.reverseOrder()).forEach(File::delete);
		}
	}

	private void setApk(String path) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.sourceDir = path;
	}

	private void install(String name, String bytes) throws IOException {
		Files.write(new File(installed, name).toPath(), bytes.getBytes());
	}

	@Test
	public void installedLibrariesAreComparedWithTheApk() throws IOException {
		File apk = temp.newFile("app.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (String name : new String[] { "liba.so", "libb.so" }) {
				// Entries use the same file names as the installed copies and the same bytes, so
				// that a match can be shown.
				zip.putNextEntry(new ZipEntry("lib/arm64-v8a/" + name));
				zip.write(("code of " + name).getBytes());
				zip.closeEntry();
			}
		}
		setApk(apk.getPath());
		install("liba.so", "code of liba.so");
		install("libb.so", "code of libb.so");
		assertEquals(0, SharedLibCompare.integrityCheckSo(context));

		// Overwriting one of the two libraries with other bytes gives one mismatch, so the result
		// is 1.
		install("libb.so", "patched code");
		assertEquals(1, SharedLibCompare.integrityCheckSo(context));
	}

	@Test
	public void unreadableApkFailsAndNoInstalledLibraryCountsAsUnchanged() throws IOException {
		// With no installed library the result is 0 even though the APK is missing. Once a library
		// exists, the unreadable APK gives -1.
		setApk(new File(temp.getRoot(), "missing.apk").getPath());
		assertEquals(0, SharedLibCompare.integrityCheckSo(context));

		install("liba.so", "code of liba.so");
		assertEquals(-1, SharedLibCompare.integrityCheckSo(context));
	}
}
