/*
 * main runs Screens with JUnitCore, prints each failure's stack trace to standard error and exits
 * with 0 only when every test passed, so a script can rely on the exit status. Screens starts each
 * screen in turn and prints its title, followed by its tracks indented four spaces.
 */
package com.cyvinex.iucollectionalbum;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the six album screens; each is created, the playlist services it
 * starts are run, and its title and track list are printed.
 */
public class Launcher {

	public static void main(final String[] args) {
		final Result result = JUnitCore.runClasses(Screens.class);
		for (final Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screens {
		@Test
		public void start() throws Exception {
			for (final Class<? extends AlbumActivity> screen : java.util.Arrays.asList(Audio471013.class,
					Audio472452.class, Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class)) {
				// Every screen runs in the same test, so one failing screen stops the ones after
				// it.
				final AlbumActivity activity = ScreenHost.start(screen);
				System.out.println(activity.getTitle());
				final ListAdapter tracks = activity.getListAdapter();
				for (int i = 0; i < tracks.getCount(); i++)
					System.out.println("    " + tracks.getItem(i));
			}
		}
	}
}
