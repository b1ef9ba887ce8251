/*
 * Lets tests drive a screen as a device would: it sets up an activity, then runs each service
 * start Robolectric only recorded as an IntentService to completion, and flushes the main looper
 * so the services' broadcasts reach their receivers.
 */
package com.cyvinex.iucollectionalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts (Robolectric
 * only records them) and delivers the local broadcasts they send. Shared by the tests and the
 * Launcher.
 */
final class ScreenHost {

	/** Creates the screen as Android does, then runs the services it starts. */
	static <T extends Activity> T start(final Class<T> screen) throws Exception {
		final T activity = Robolectric.buildActivity(screen).setup().get();
		// Services started while the screen was set up are only queued, so the activity returned
		// has already seen their results.
		runStartedServices();
		return activity;
	}

	/**
	 * Runs each recorded service start, one at a time, on a service made for it, then delivers
	 * its broadcasts, until the receivers start no more services.
	 */
	static void runStartedServices() throws Exception {
		Intent intent;
		// The queue is read again on each pass, so services started by receivers are run too.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The intent must name its component class, and that class must extend IntentService,
			// or this throws.
			final IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(
					Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
					.create().startCommand(0, 1);
			// IntentService hands the intent to its worker thread: wait until that is done.
			shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
			service.destroy();
			// Idling the main looper delivers the broadcasts the service posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
