/*
 * Drives MainActivity under Robolectric through its camera preview, options menu and two-step
 * recording flow, then inspects the MP4 that it shares. setUp builds the activity and registers
 * both step cue resources with the shadow media player. Each recording test first emits a surface
 * size to start the preview. recordBothSteps chains two recordStep calls, then polls the main
 * looper until the background join resets the texts. Each recordStep copies a prepared clip to the
 * recorder's output path and fires the duration-limit event. Shared files are parsed with
 * mp4parser, so their track counts and durations can be compared with the source clips.
 */
package br.com.renrinex.harlemshake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private File storage;

	@Before
	public void setUp() {
		// setup() carries the activity through creation to the resumed state, so its views, menu
		// and holder callbacks exist before any test touches them.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		storage = Environment.getExternalStorageDirectory();
		for (int cue : new int[] {R.raw.step_1, R.raw.step_2}) {
			Uri uri = Uri.parse("android.resource://br.com.renrinex.harlemshake/" + cue);
			// Each cue gets a MediaInfo of 1000 ms duration and no preparation delay; without an
			// entry, the shadow player has no info for these resource URIs.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	@Test
	public void screenOpensWithCameraPreview() {
		// An 800x480 surface must yield the 640x480 preview size asserted below, while the 200x100
		// surface in the next test must leave the preview stopped.
		surfaceChanged(800, 480);
		// Reads the private _camera field by reflection so that its shadow can report the preview
		// state.
		Camera camera = ReflectionHelpers.getField(activity, "_camera");
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
	}

	@Test
	public void surfaceThatNoSizeFitsLeavesPreviewStopped() {
		surfaceChanged(200, 100);
		Camera camera = ReflectionHelpers.getField(activity, "_camera");
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void menuSharesAppAndSendsFeedback() {
		// performPanelIdentifierAction runs the menu item as if it were tapped, and
		// getNextStartedActivity pops each started intent in order.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_share, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.shareAppText), share.getStringExtra(Intent.EXTRA_TEXT));

		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_feedback, 0);
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.shareAppMailto)), feedback.getData());
	}

	@Test
	public void recordsBothStepsAndSharesTheJoinedVideo() throws Exception {
		surfaceChanged(800, 480);
		File result = sharedFile(recordBothSteps());
		// With clean storage, the first result takes the bare name harlemshake.mp4.
		assertEquals(new File(storage, "harlemshake.mp4"), result);
		List<Track> video = tracks(result, "vide");
		assertEquals(1, video.size());
		// The joined video must last as long as both step clips together, to within 1 ms. For
		// example, clips of 15.0 s and 14.9 s must give 29.9 s.
		assertEquals(seconds(tracks(testData("harlemshakeStep1.mp4"), "vide").get(0))
				+ seconds(tracks(testData("harlemshakeStep2.mp4"), "vide").get(0)),
				seconds(video.get(0)), 0.001);
		List<Track> audio = tracks(result, "soun");
		assertEquals(1, audio.size());
		// The audio track must match the length of the bundled harlemshake.m4a sound track.
		assertEquals(seconds(tracks(new File("src/main/res/raw/harlemshake.m4a"), "soun").get(0)),
				seconds(audio.get(0)), 0.001);
		// The step clips and the audio copy are intermediate files and must all be gone once the
		// result is shared.
		for (String name : new String[] {"harlemshakeStep1.mp4", "harlemshakeStep2.mp4", "audioHarlemshake.mp4"}) {
			assertFalse(name, new File(storage, name).exists());
		}

		// An earlier result keeps its name and content; the next one takes the first free name.
		byte[] earlier = Files.readAllBytes(result.toPath());
		assertEquals(new File(storage, "harlemshake (1).mp4"), sharedFile(recordBothSteps()));
		assertArrayEquals(earlier, Files.readAllBytes(result.toPath()));
	}

	@Test
	public void failedStepOrJoinLeavesTheScreenReady() throws Exception {
		// Before the preview has a size the recorder can't be set up; the step can be pressed again.
		Button button = activity.findViewById(R.id.btRecordStep);
		button.performClick();
		MediaRecorder recorder = ReflectionHelpers.getStaticField(MainActivity.class, "_recorder");
		// After the failed setup, the recorder must be released and the button enabled, with the
		// texts still on step 1.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertTrue(button.isEnabled());
		assertStepTexts("Record step 1");

		// An audio copy cut short by an earlier run can't be parsed: nothing is shared.
		surfaceChanged(800, 480);
		// createNewFile leaves a zero-length file at the audio-copy path, so the join must fail
		// and recordBothSteps returns null.
		new File(storage, "audioHarlemshake.mp4").createNewFile();
		assertNull(recordBothSteps());
		assertFalse(new File(storage, "harlemshake.mp4").exists());
	}

	private void surfaceChanged(int width, int height) {
		SurfaceView preview = activity.findViewById(R.id.preview);
		// Fires surfaceChanged with format 0 and the given size through the view's fake holder,
		// which is how these tests start the preview.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, width, height);
	}

	/** Returns what the join shares, or null. */
	private Intent recordBothSteps() throws Exception {
		// The limits differ, 15050 and 14950 ms, so recordStep's assertion tells which step's
		// maximum duration was set.
		recordStep(1, 15050);
		assertStepTexts("Record step 2");
		recordStep(2, 14950);

		// The join runs on AsyncTask's background thread and resets the texts from the main one.
		TextView stepInfo = activity.findViewById(R.id.tvStepInfo);
		// Polls every 50 ms for at most 200 rounds, about 10 s, idling the main looper each time
		// so the join's posted result can run. If the texts never change, the assertion below
		// fails.
		for (int wait = 0; stepInfo.getText().toString().equals("Record step 2") && wait < 200; wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertStepTexts("Record step 1");
		// This is null when the join started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static File sharedFile(Intent shared) {
		assertNotNull(shared);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("video/mp4", shared.getType());
		Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		// Only a file: URI is accepted, so its path maps straight to a File in storage.
		assertEquals("file", stream.getScheme());
		return new File(stream.getPath());
	}

	private void assertStepTexts(String text) {
		assertEquals(text, ((Button) activity.findViewById(R.id.btRecordStep)).getText().toString());
		assertEquals(text, ((TextView) activity.findViewById(R.id.tvStepInfo)).getText().toString());
	}

	/** Plays the device: the recording appears at the output path, then the time limit fires. */
	private void recordStep(int step, int limit) throws Exception {
		activity.findViewById(R.id.btRecordStep).performClick();
		MediaRecorder mediaRecorder = ReflectionHelpers.getStaticField(MainActivity.class, "_recorder");
		ShadowMediaRecorder recorder = shadowOf(mediaRecorder);
		// The activity must have set this step's own time limit on the recorder.
		assertEquals(limit, recorder.getMaxDuration());
		String name = "harlemshakeStep" + step + ".mp4";
		assertEquals(new File(storage, name).getPath(), recorder.getOutputPath());
		// The copy puts a real clip where the recorder would have written, since the shadow
		// recorder writes nothing.
		Files.copy(testData(name).toPath(), new File(recorder.getOutputPath()).toPath());
		// Reports MAX_DURATION_REACHED through the activity's own info listener, as a recorder
		// does on reaching its limit.
		recorder.getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
	}

	private static File testData(String name) {
		return new File("src/test/resources/" + name);
	}

	private static List<Track> tracks(File file, String handler) throws Exception {
		List<Track> tracks = new ArrayList<Track>();
		try (FileInputStream in = new FileInputStream(file)) {
			Movie movie = MovieCreator.build(in.getChannel());
			for (Track track : movie.getTracks()) {
				// Handler type "vide" selects video tracks and "soun" selects sound tracks.
				if (track.getHandler().equals(handler)) {
					tracks.add(track);
				}
			}
		}
		return tracks;
	}

	private static double seconds(Track track) {
		long ticks = 0;
		for (TimeToSampleBox.Entry entry : track.getDecodingTimeEntries()) {
			// Each time-to-sample entry covers count samples of delta ticks each. For example, 450
			// samples at delta 1000 with a timescale of 30000 give 15 s.
			ticks += entry.getCount() * entry.getDelta();
		}
		return (double) ticks / track.getTrackMetaData().getTimescale();
	}
}
