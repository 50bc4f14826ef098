/*
 * Records a clip in two timed steps, each played against its own raw audio cue, then joins both
 * clips and a bundled audio track into one MP4 and offers it through a send intent. The surface
 * callback picks the preview size once the surface has dimensions, and doStart reuses that size as
 * the video size, so recording needs surfaceChanged to have run first. Each step ends when the
 * recorder's max-duration callback fires; that callback frees the step and advances _step. After
 * the second step it starts a background merge. _step indexes the per-step arrays for duration,
 * output file and cue, so it must be 0 or 1 when doStart runs.
 */
package br.com.renrinex.harlemshake;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends Activity {

	private SurfaceView preview=null;
	private SurfaceHolder previewHolder=null;
	private Camera _camera=null;
	private boolean cameraConfigured=false;
	/**
	 * Static, so it is shared by every instance of this activity; a new recorder is made for each
	 * step and released by the info callback or by the failure path.
	 */
	private static MediaRecorder _recorder = null;
	private MediaPlayer _mediaPlayer = null;
	/**
	 * Counts finished steps: 0 before step one, 1 before step two; reaching 2 starts the merge,
	 * which sets it back to 0.
	 */
	private byte _step = 0;
	/**
	 * Set in initPreview and reused as the recording's video size; it stays null until a surface
	 * has been configured.
	 */
	private Camera.Size _size;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Keeps the display awake while the user stands back to record.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		preview=findViewById(R.id.preview);
		previewHolder=preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Share sends plain text with ACTION_SEND, feedback opens a URI string from resources with
	 * ACTION_VIEW, and every item still reaches the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent sendIntent;
		
		if (item.getItemId() == R.id.menu_share) {
			sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareAppText));
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		} else if (item.getItemId() == R.id.menu_feedback) {
			sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.shareAppMailto)));
			startActivity(sendIntent);
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * v is cast to Button, so this must be called with the record button itself.
	 */
	public void doStart(View v) {
		final Button btRecordStep = (Button)v;
		btRecordStep.setText("Recording step "+(_step+1));
		btRecordStep.setEnabled(false);
		try {
			// MediaRecorder can only use the camera after it is unlocked; the info callback and
			// the catch block lock it again.
			_camera.unlock();
			_recorder = new MediaRecorder();
			// Step 0 stops after 15050 ms and step 1 after 14950 ms; the limit raises
			// MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which is the only thing here that ends a
			// step.
			_recorder.setMaxDuration(new int[]{15050, 14950}[_step]);
			_recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						_recorder.stop();
						_recorder.reset();
						_recorder.release();
						_camera.lock();
						_mediaPlayer.stop();
						_mediaPlayer.release();
	
						Button btRecordStep = findViewById(R.id.btRecordStep);
						// This label is set after either step; after the second one, onPostExecute
						// overwrites it.
						btRecordStep.setText("Record step 2");
						btRecordStep.setEnabled(true);
	
						_step++;
						if(_step >= 2) {
							// The merge runs off the UI thread; it hands the output File, or null
							// on failure, to onPostExecute.
							new AsyncTask<Void, File, File>() {
								private ProgressDialog _dialogInfo;
								
								@Override
								protected void onPreExecute() {
									_dialogInfo = new ProgressDialog(MainActivity.this);
									_dialogInfo.setTitle(getResources().getString(R.string.comunicando));
									_dialogInfo.setMessage(getResources().getString(R.string.porFavorAguarde));
									// The dialog stays until the merge ends, so the button can't start a third step.
									_dialogInfo.setCancelable(false);
									_dialogInfo.show();
								}
								@Override
								protected File doInBackground(Void... params) {
									File fOutHarlemShakeMp4 = null;
									try {
										Movie movieHarlemShakeStep1 = MovieCreator.build(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "harlemshakeStep1.mp4")).getChannel());
										Movie movieHarlemShakeStep2 = MovieCreator.build(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "harlemshakeStep2.mp4")).getChannel());
										
										File fAudioHarlemshakeMp4 = new File(Environment.getExternalStorageDirectory(), "audioHarlemshake.mp4");								
										// MovieCreator reads from a file channel, so the raw audio
										// resource is first copied out to a file; onPostExecute
										// deletes that file, so it is copied again for each merge.
										if(!fAudioHarlemshakeMp4.exists()) {
											InputStream in = getResources().openRawResource(R.raw.harlemshake);
											FileOutputStream fOut = new FileOutputStream(fAudioHarlemshakeMp4);
											int read;
											byte[] buffer = new byte[1024];
											while((read = in.read(buffer)) != -1){
												fOut.write(buffer, 0, read);
											}
											fOut.flush();
											fOut.close();
											in.close();
										}
										Movie audioHarlemShake = MovieCreator.build(new FileInputStream(fAudioHarlemshakeMp4).getChannel());
										Movie[] movies = new Movie[] {movieHarlemShakeStep1, movieHarlemShakeStep2, audioHarlemShake};
										
										List<Track> videoTracks = new LinkedList<Track>();
										List<Track> audioTracks = new LinkedList<Track>();
										
										// Tracks are sorted by handler: "soun" goes to audio and
										// "vide" goes to video, and any other track is dropped.
										// With two clips that each have video and audio, plus the
										// single-track audio file, this gives 2 video tracks and 3
										// audio tracks.
										for (Movie m : movies) {
										    for (Track t : m.getTracks()) {
										        if (t.getHandler().equals("soun"))
										            audioTracks.add(t);
										        if (t.getHandler().equals("vide"))
										            videoTracks.add(t);
										    }
										}
										Movie result = new Movie();
										// AppendTrack joins tracks in list order, so the video
										// plays step 1 then step 2, and the audio plays step 1,
										// step 2, then the bundled track.
										result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
										result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
										IsoFile out = new DefaultMp4Builder().build(result);
										
										// Pick the first free name: harlemshake.mp4, harlemshake (1).mp4, ...
										int index = 0;
										fOutHarlemShakeMp4 = new File(Environment.getExternalStorageDirectory(), "harlemshake.mp4");
										// For example, if harlemshake.mp4 and harlemshake (1).mp4
										// both exist, index goes to 2 and the output is
										// harlemshake (2).mp4.
										while(fOutHarlemShakeMp4.exists()) {
											fOutHarlemShakeMp4 = new File(Environment.getExternalStorageDirectory(), "harlemshake ("+(++index)+").mp4");
										}
										FileChannel fc = new RandomAccessFile(fOutHarlemShakeMp4, "rw").getChannel();
										fc.position(0);
										try {
											out.getBox(fc);
										} finally {
											fc.close();
										}
									} catch (Exception e) {
										e.printStackTrace();
										// A failed merge leaves nothing to share.
										return null;
									}
									return fOutHarlemShakeMp4;
								}
								@Override
								protected void onPostExecute(File fOutHarlemShakeMp4) {
									// The temporary files are removed whether or not the merge
									// worked, so the next round starts from fresh recordings.
									new File(Environment.getExternalStorageDirectory(), "harlemshakeStep1.mp4").delete();
									new File(Environment.getExternalStorageDirectory(), "harlemshakeStep2.mp4").delete();
									new File(Environment.getExternalStorageDirectory(), "audioHarlemshake.mp4").delete();
									((Button)findViewById(R.id.btRecordStep)).setText("Record step 1");
									((TextView)findViewById(R.id.tvStepInfo)).setText("Record step 1");
									_step = 0;
									_dialogInfo.dismiss();
									if(fOutHarlemShakeMp4 == null) {
										return;
									}
	
									Intent sharingIntent = new Intent();
									sharingIntent.setAction(Intent.ACTION_SEND);
									// The merged file is passed by file URI and typed video/mp4 so
									// that video apps can take it.
									sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fOutHarlemShakeMp4));
									sharingIntent.setType("video/mp4");
									startActivity(sharingIntent);
								}
							}.execute((Void)null);
						} else {
							((TextView)findViewById(R.id.tvStepInfo)).setText("Record step 2");
						}
					}
				}
			});
			_recorder.setAudioChannels(2);
			// The camera and video source are set before the output format, and the format before
			// the size and encoder; MediaRecorder needs this order up to prepare.
			_recorder.setCamera(_camera);
			_recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			_recorder.setVideoSize(_size.width, _size.height);
			_recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// Step 0 writes harlemshakeStep1.mp4 and step 1 writes harlemshakeStep2.mp4, which are
			// the names the merge reads.
			_recorder.setOutputFile(Environment.getExternalStorageDirectory().getPath()+new String[]{"/harlemshakeStep1.mp4", "/harlemshakeStep2.mp4"}[_step]);
			_recorder.setPreviewDisplay(preview.getHolder().getSurface());
			_recorder.prepare();
			_recorder.start();
			
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The cue plays alongside the recording; _step picks step_1 or step_2 from the raw
			// resources.
			_mediaPlayer.setDataSource(this, Uri.parse("android.resource://br.com.renrinex.harlemshake/" + new int[]{R.raw.step_1, R.raw.step_2}[_step]));
			_mediaPlayer.prepare();
			_mediaPlayer.start();
		} catch(Exception e) {
			e.printStackTrace();
			// A step that fails to start frees the recorder and camera so it can be tried again.
			_recorder.release();
			_camera.lock();
			btRecordStep.setText("Record step "+(_step+1));
			btRecordStep.setEnabled(true);
		}
	}
	
	/**
	 * Every resume restarts at step one; the camera is opened only once, and the preview starts
	 * here only if the surface has already been configured.
	 */
	public void onResume() {
		super.onResume();
		_step = 0;
		if(_camera == null) {
			_camera = Camera.open();
		}
		startPreview();
	}

	public void onStop() {
		super.onStop();
		// Ends the whole app process when the activity stops, so a later launch begins with a new
		// process and opens the camera again.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Returns the supported size with the largest area that fits within width by height, or null
	 * if none fits. Within 800x480, 720x480 (345600) beats 640x480 (307200).
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;
		
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea) {
						result = size;
					}
				}
			}
		}
		return (result);
	}
	
	private void initPreview(int width, int height) {
		if (_camera != null && previewHolder.getSurface() != null) {
			try {
				_camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// The camera is configured only once; if no size fits, this stays false, startPreview
			// does nothing and _size stays null.
			if (!cameraConfigured) {
				Camera.Parameters parameters = _camera.getParameters();
				_size = getBestPreviewSize(width, height, parameters);
				if (_size != null) {
					parameters.setPreviewSize(_size.width, _size.height);
					_camera.setParameters(parameters);
					cameraConfigured = true;
				}
			}
		}
	}
	
	private void startPreview() {
		if (cameraConfigured && _camera != null) {
			_camera.startPreview();
		}
	}

	/**
	 * Only surfaceChanged acts, because it is the callback that supplies the surface's width and
	 * height.
	 */
	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			initPreview(width, height);
			startPreview();
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
	};
}
