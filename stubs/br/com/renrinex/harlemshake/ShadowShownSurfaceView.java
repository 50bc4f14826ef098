/*
 * Stand-in for the phone's screen: a Robolectric shadow of SurfaceView whose holder hands out a
 * Surface, as a SurfaceView shown on a device does. Robolectric's own holder gives none, so the
 * camera preview could never be configured. Registered in src/test/resources/robolectric.properties.
 */
package br.com.renrinex.harlemshake;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowShownSurfaceView extends ShadowSurfaceView {

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface();

		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}
}
