package com.mt.android.imaCache;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mt.android.logic.SoundUtil;
import com.mt.android.util.MeeetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoundLodar {
	/**
	 * This Handler binds to the looper of the thread that constructs SoundLodar, so callbacks run
	 * there, not on the worker.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Task task = (Task) msg.obj;
			task.callback.loadedSound(task.path, task.cardPath, task.voiceView);
		}
	};

	public SoundLodar() {
		// All field initializers, including taskQueue, run before this body.
		thread.start();
	}

	private Thread thread = new Thread() {
		public void run() {
			while (true) {
				if (taskQueue.size() > 0) {
					Task task = taskQueue.remove(0);
					task.cardPath = SoundUtil.getSoundAndSave(task.path);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.obj = task;
						handler.sendMessage(msg);
					}
				} else {
					// Waits on the thread object itself, the same monitor loadSound notifies. The
					// queue is checked again under it, so a request queued since the check above
					// is not missed.
					synchronized (this) {
						try {
							if (taskQueue.isEmpty()) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	class Task {
		@Override
		public boolean equals(Object o) {
			Task task = (Task) o;
			// Tasks match by path alone, so a repeat request for a queued url is dropped along
			// with its callback.
			return task.path.equals(path);
		}

		SoundCallback callback;
		String path;
		String cardPath;
		View voiceView;
	}

	public interface SoundCallback {
		void loadedSound(String path, String file, View voiceView);
	}

	// Synchronized: the caller's thread adds and checks requests while the worker removes them.
	private List<Task> taskQueue = Collections.synchronizedList(new ArrayList<SoundLodar.Task>());

	public String loadSound(String path, SoundCallback callback,
			View voiceView) {
		// A cached file is reported at once on the caller's thread.
		String filePath = SoundUtil.getFromFile(path);
		if (MeeetUtil.isEmpty(filePath)) {
			Task task = new Task();
			task.path = path;
			task.callback = callback;
			task.voiceView = voiceView;
			if (!taskQueue.contains(task)) {
				taskQueue.add(task);
				synchronized (thread) {
					thread.notify();
				}
			}
		} else {
			callback.loadedSound(path, filePath, voiceView);
		}
		return filePath;
	}
}
