package com.meltevel.bluemote.mini;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.util.LinkedList;

/**
 * Blinks button images from a background thread. The actual image swaps are posted to the main
 * looper through MyHandler, since views may only change on the UI thread.
 */
public class ButtonAnimator implements Runnable {

	private LinkedList<AnimatedObject> AnimList;
	private static boolean AnimRunning;
	private Thread AnimatorThread;
	private static MyHandler mHandler = null;
	private static Context context;

	private static ButtonAnimator Instance = null;

	protected ButtonAnimator(Context c) {
		super();
		ButtonAnimator.context = c;
		this.AnimList = new LinkedList<AnimatedObject>();
		mHandler = new MyHandler(c.getMainLooper());
	}

	/**
	 * The first Context given is kept. Contexts passed on later calls are ignored.
	 */
	public static ButtonAnimator GetInstance(Context c) {
		if (Instance == null) {
			Instance = new ButtonAnimator(c);
		}
		return Instance;
	}

	public class AnimatedObject {
		private ImageView Image; // The ImageView
		private String ImageStr; // The ImageID
		private int AnimCount; // Starts at StartCount, walks to 0
		private int StartCount; // 80 or 120 ticks
		private boolean Finished; // Finished if count = 0
		private boolean AnimState; // On or Off State

		public AnimatedObject(ImageView Image, String ImageStr, boolean Timeout) {
			super();
			this.Image = Image;
			this.ImageStr = ImageStr;
			if (Timeout) {
				this.StartCount = 80; // 8 Seconds at 100 ms per tick
			} else {
				this.StartCount = 120; // 12 Seconds at 100 ms per tick
			}
			this.ResetCount();
		}

		public void ResetCount() {
			this.Finished = false;
			this.AnimCount = this.StartCount;
			this.AnimState = true;
		}

		public boolean Finished() {
			return this.Finished;
		}

		public void SetFinished() {
			this.Finished = true;
		}

		public ImageView GetImageView() {
			return this.Image;
		}

		public int GetAnimCount() {
			return this.AnimCount;
		}

		/**
		 * The state flips on every even count, so there is one swap per 200 ms. For example, 80
		 * ticks give 40 flips and 120 ticks give 60. Since both are even, the last message always
		 * carries true and leaves the off image showing.
		 */
		public void Tick() {
			if (!Finished) {
				this.AnimCount--;
				if (AnimCount % 2 == 0) {
					this.AnimState = !this.AnimState;
					Object Msg[] = { this.Image, this.ImageStr,
							this.AnimState };
					mHandler.obtainMessage(0, Msg).sendToTarget();
				}
				if (AnimCount == 0) {
					this.Finished = true;
				}
			}
		}
	}

	/**
	 * Re-adding an ImageView already in the list restarts its count. Its first ImageStr and
	 * Timeout are kept. A new thread starts only when no animator thread is alive; one that is
	 * ending has cleared AnimatorThread under this lock. Adding also undoes an earlier Stop().
	 */
	public void AddAnimation(ImageView Image, String ImageStr, boolean Timeout) {
		synchronized (this.AnimList) {
			AnimRunning = true;
			boolean Contains = false;
			for (int i = 0; i < this.AnimList.size(); i++) {
				AnimatedObject AnimObj = this.AnimList.get(i);
				if (AnimObj.GetImageView().equals(Image)) {
					// Reset
					AnimObj.ResetCount();
					Contains = true;
					break;
				}
			}
			if (!Contains) {
				this.AnimList
						.addLast(new AnimatedObject(Image, ImageStr, Timeout));
			}
			if (this.AnimatorThread == null || !this.AnimatorThread.isAlive()) {
				this.AnimatorThread = new Thread(this);
				this.AnimatorThread.start();
			}
		}
	}

	/**
	 * The entry is removed on the next tick pass. The image stays on whatever it last showed.
	 */
	public void Stop(ImageView Image) {
		synchronized (this.AnimList) {
			for (int i = 0; i < this.AnimList.size(); i++) {
				AnimatedObject AnimObj = this.AnimList.get(i);
				if (AnimObj.GetImageView().equals(Image)) {
					AnimObj.SetFinished();
					break;
				}
			}
		}
	}

	/**
	 * Ends the run loop after its current pass. Images are not reset to either state.
	 */
	public void Stop() {
		synchronized (this.AnimList) {
			AnimList.clear();
			AnimRunning = false;
		}
		AnimRunning = false;
	}

	@Override
	public void run() {
		AnimRunning = true;

		int Size;
		synchronized (this.AnimList) {
			Size = this.AnimList.size();
		}
		while (AnimRunning && Size > 0) {
			synchronized (this.AnimList) {
				for (final AnimatedObject AnimObj : this.AnimList) {
					if (!AnimObj.Finished()) {
						AnimObj.Tick();
					}
				}
				for (int i = 0; i < Size;) {
					if (this.AnimList.get(i).Finished()) {
						this.AnimList.remove(i);
						Size = this.AnimList.size();
					} else {
						i++;
					}
				}
			}
			try {
				// The 100 ms tick is what makes 80 and 120 counts mean 8 and 12 seconds.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// Read again after the sleep, under the lock that AddAnimation starts threads under,
			// so that an entry added meanwhile keeps this thread going.
			synchronized (this.AnimList) {
				Size = AnimRunning ? this.AnimList.size() : 0;
				if (Size == 0) {
					this.AnimatorThread = null;
				}
			}
		}
	}

	private static class MyHandler extends Handler {

		public MyHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message Msg) {
			// The payload order must match Tick: view, image id, state. True shows the off image,
			// false shows the on image.
			Object Temp[] = (Object[]) Msg.obj;
			ImageView Image = (ImageView) Temp[0];
			String ImageStr = (String) Temp[1];
			boolean State = (Boolean) Temp[2];
			if (State) {
				Image.setImageDrawable(ImageList.GetOffImage(ImageStr, context));
			} else {
				Image.setImageDrawable(ImageList.GetOnImage(ImageStr, context));
			}
		}
	}

}
