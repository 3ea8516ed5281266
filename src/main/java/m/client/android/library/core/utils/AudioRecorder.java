package m.client.android.library.core.utils;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into an AAC (.m4a) file in a folder of the app's voice media folder,
 * named as CommonLibUtil.getNameWithNumber gives it (numbered unless overwrite is "Y").
 */
public class AudioRecorder {
	private final Activity activity;
	private final String path;
	private final String fileName;
	private final String overwrite;
	private MediaRecorder recorder = null;
	private FileOutputStream out = null;

	public AudioRecorder(Activity activity, String path, String fileName, String overwrite) {
		this.activity = activity;
		this.path = path;
		this.fileName = fileName;
		this.overwrite = overwrite;
	}

	/** Starts recording; returns the path of the file being written */
	public String start() throws IOException {
		String file = CommonLibUtil.getNameWithNumber(path, "VOICE", fileName, overwrite);
		new File(file).getParentFile().mkdirs();
		out = new FileOutputStream(file);
		try {
			// From API 31 the recorder is built with a context, and the no-argument constructor is
			// deprecated there.
			recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(activity) : new MediaRecorder();
			// MediaRecorder needs this order: source, format, encoder, output, prepare, start.
			// Another order throws IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(out.getFD());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			if (recorder != null)
				recorder.release();
			recorder = null;
			out.close();
			throw e;
		}
		return file;
	}

	/** Stops recording and closes the file */
	public void stop() throws IOException {
		if (recorder == null)
			return;
		try {
			// stop throws a RuntimeException when no data was recorded yet. The finally releases
			// the recorder and file either way.
			recorder.stop();
		} catch (RuntimeException e) {
			throw new IOException("nothing was recorded", e);
		} finally {
			recorder.release();
			recorder = null;
			out.close();
		}
	}

	public boolean isRecording() {
		return recorder != null;
	}
}
