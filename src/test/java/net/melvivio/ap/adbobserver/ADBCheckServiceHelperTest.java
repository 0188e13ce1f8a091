/*
 * Runs the ADB guard under Robolectric. startGuard must record a start intent for
 * ADBCheckObserver, and that intent drives a ServiceController whose main looper is advanced in
 * one-second steps so that polls run. A local script named adbd, which runs a shell, is used to
 * trigger the listener. A second test covers the arguments that startGuard refuses.
 */
package net.melvivio.ap.adbobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ADBCheckServiceHelperTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	static class RecordingListener implements OnAdbCheckListener, Serializable {
		/**
		 * The list is static and never cleared, so the counts build up through the test, and each
		 * entry is the Context that the service passed in.
		 */
		static final List<Context> connections = new ArrayList<Context>();

		@Override
		public void onAdbConnection(Context con) {
			connections.add(con);
		}
	}

	private static void idlePeriods(int periods) {
		// Advances the main looper clock by the given number of seconds and runs any tasks that
		// fall due. The tests start the guard with period 1, sent as 1000 ms, so one step here is
		// one polling period.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(periods));
	}

	/** Starts a process named adbd whose child is a shell, as an adb shell session looks. */
	private Process startAdbShell() throws IOException, InterruptedException {
		File adbd = temp.newFile("adbd");
		// The script's shell runs sleep and then the no-op ":". Because another command follows
		// sleep, the inner shell stays alive as sleep's parent, giving adbd two descendants.
		Files.write(adbd.toPath(), "#!/bin/sh\nsh -c 'sleep 30; :'\n".getBytes());
		adbd.setExecutable(true);
		Process process = new ProcessBuilder(adbd.getPath()).start();
		// The shell's own child shows that the shell has started.
		while (process.toHandle().descendants().count() < 2) {
			Thread.sleep(20);
		}
		return process;
	}

	@Test
	public void guardCallsTheListenerWhileAnAdbShellRuns() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RecordingListener listener = new RecordingListener();
		assertTrue(ADBCheckServiceHelper.startGuard(app, listener, 1));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ADBCheckObserver.class.getName(), started.getComponent().getClassName());
		assertSame(listener, started.getSerializableExtra(ADBCheckObserver.INTENT_EXTRAKEY_LISTENER));
		// The period argument of 1 reaches the intent extra as 1000 milliseconds.
		assertEquals(1000, started.getIntExtra(ADBCheckObserver.INTENT_EXTRAKEY_PERIODMILLS, 0));
		// A second start while running must not add a second polling loop.
		ServiceController<ADBCheckObserver> controller = Robolectric.buildService(ADBCheckObserver.class, started)
				.create().startCommand(0, 1).startCommand(0, 2);
		// One period passes before adbd exists, and no connection may be reported.
		idlePeriods(1);
		assertTrue(RecordingListener.connections.isEmpty());

		Process adbd = startAdbShell();
		try {
			idlePeriods(1);
			assertEquals(1, RecordingListener.connections.size());
			// The listener receives the running service instance itself as its Context.
			assertSame(controller.get(), RecordingListener.connections.get(0));

			assertTrue(ADBCheckServiceHelper.stopGuard(app));
			Intent stopped = shadowOf(app).getNextStoppedService();
			assertEquals(ADBCheckObserver.class.getName(), stopped.getComponent().getClassName());
			controller.destroy();
			// Restarted within one period, only the new instance polls.
			ServiceController<ADBCheckObserver> restarted =
					Robolectric.buildService(ADBCheckObserver.class, started).create().startCommand(0, 3);
			// The restarted instance reports within one period. After it is destroyed, three more
			// periods add nothing, which shows that neither destroyed instance still polls.
			idlePeriods(1);
			assertEquals(2, RecordingListener.connections.size());
			assertSame(restarted.get(), RecordingListener.connections.get(1));
			restarted.destroy();
			idlePeriods(3);
			assertEquals(2, RecordingListener.connections.size());
		} finally {
			// The shell and sleep children are killed first, because destroying adbd alone may
			// leave them running after the test.
			adbd.descendants().forEach(ProcessHandle::destroy);
			adbd.destroy();
		}
	}

	@Test
	public void startGuardRefusesNoListenerAndPeriodsOutOfRange() {
		Application app = RuntimeEnvironment.getApplication();
		// A null listener, period 0 and period 301 all fail, and none of them records a started
		// service.
		assertFalse(ADBCheckServiceHelper.startGuard(app, null, 1));
		assertFalse(ADBCheckServiceHelper.startGuard(app, new RecordingListener(), 0));
		assertFalse(ADBCheckServiceHelper.startGuard(app, new RecordingListener(), 301));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
