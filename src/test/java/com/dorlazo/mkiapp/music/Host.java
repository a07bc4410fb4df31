package com.dorlazo.mkiapp.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Robolectric leaves out: runs the services that the app started, each
 * through its own lifecycle, and delivers what they broadcast.
 */
final class Host {
	private Host() {
	}

	/** Lets the main looper run, and the app's background work go on, until done holds (5 s at most). */
	static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls =
						(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(cls)) {
					Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
							.create().handleIntent().destroy();
				} else {
					ServiceController<? extends Service> service = Robolectric.buildService(cls, intent);
					service.create().startCommand(0, 1);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}
}
