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
