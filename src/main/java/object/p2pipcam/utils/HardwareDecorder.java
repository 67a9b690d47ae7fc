/*
 * Decodes an H.264 stream with Android MediaCodec and renders the frames straight onto a Surface.
 * The caller runs init, then start, then feeds frames through setVideoData, which queues them in
 * mBufList. A feed thread moves queued frames into codec input buffers, and a dispatch thread
 * drains output buffers to the surface. mStatus gates all three: frames are accepted and both
 * threads work only while it is DECODING. reinit holds both semaphores while it rebuilds the
 * codec, and stop ends both threads before releasing the codec.
 */
package object.p2pipcam.utils;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * H264硬件解码器
 */
public class HardwareDecorder {

	private static final String TAG = "HardwareDecorder";
	private MediaCodec mediaCodec = null;
	private int nVideoWidth;
	private int nVideoHeight;
	private Surface mSurface;
	/**
	 * Frames waiting for the feed thread, oldest first; guarded by mFeedDecoderThreadSemaphore.
	 */
	private ArrayList<VideoBuf> mBufList;
	private DecodedImageDispatchThread mDispatchThread;
	private FeedDecoderThread mFeedDecoderThread;
	/**
	 * Single-permit semaphores used as locks: this one around output draining, the next one around
	 * mBufList and input queueing.
	 */
	private Semaphore mDecodedImageDispatchThreadSemaphore;
	private Semaphore mFeedDecoderThreadSemaphore;
	/**
	 * Frame counter turned into presentation times of mTimeStamp*100000 microseconds, one tenth of
	 * a second per frame; for example, frame 3 gets 300000.
	 */
	private long mTimeStamp = 1;
	private int nVideoWidthSaved = 0;// 保存分辨率
	private boolean mIFrameFound = false;// 用于判断是否找到了第1个I帧

	/**
	 * A zero width or height keeps the stored value, so the method returns early only when both
	 * are still zero. The state becomes INITED only when a codec exists afterwards, so start does
	 * nothing after a failed creation.
	 */
	public void init(Surface surface, int width, int height) {
		if (surface == null) {
			return;
		}
		if (width != 0) {
			nVideoWidth = width;
		}
		if (height != 0) {
			nVideoHeight = height;
		}
		if (nVideoWidth == 0 && nVideoHeight == 0) {
			return;
		}
		if (mStatus != DECODER_STATUS_UNINIT) {

		}
		mBufList = new ArrayList<VideoBuf>();
		mFeedDecoderThreadSemaphore = new Semaphore(1);
		mDecodedImageDispatchThreadSemaphore = new Semaphore(1);
		Log.e(TAG, "init");
		mSurface = surface;
		initMediaDecoder();
		if (mediaCodec != null) {
			mStatus = DECODER_STATUS_INITED;
		}
	}

	/**
	 * Setting PAUSE first makes both threads skip their work, and taking both permits waits out
	 * any feed or drain in progress. The codec is then rebuilt with the current nVideoWidth and
	 * nVideoHeight while nothing else touches it. Queued frames are dropped, and the state stays
	 * PAUSE until start resumes it.
	 */
	public void reinit() {
		mStatus = DECODER_STATUS_PAUSE;
		try {
			mFeedDecoderThreadSemaphore.acquire();
			mDecodedImageDispatchThreadSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		destroyDecoder();
		mBufList.clear();
		initMediaDecoder();
		mFeedDecoderThreadSemaphore.release();
		mDecodedImageDispatchThreadSemaphore.release();
	}

	public boolean isUninit() {
		return mStatus == DECODER_STATUS_UNINIT;
	}

	/**
	 * Only INITED creates and starts the two threads; PAUSE just resumes them, and other states
	 * leave everything as is.
	 */
	public void start() {
		switch (mStatus) {
		case DECODER_STATUS_UNINIT:
			break;
		case DECODER_STATUS_INITED:
			mBufList.clear();
			mFeedDecoderThread = new FeedDecoderThread();
			mDispatchThread = new DecodedImageDispatchThread();
			mFeedDecoderThread.isRun = true;
			mFeedDecoderThread.start();
			mDispatchThread.isRun = true;
			mDispatchThread.start();
			mStatus = DECODER_STATUS_DECODING;
			break;
		case DECODER_STATUS_DECODING:
			break;
		case DECODER_STATUS_PAUSE:
			mStatus = DECODER_STATUS_DECODING;
			break;
		default:
			break;
		}
	}

	/**
	 * Both run flags are cleared before either join so the threads wind down together; the joins
	 * precede destroyDecoder so neither thread uses the codec while it is released.
	 */
	public void stop() {
		if (mDispatchThread != null) {
			mDispatchThread.isRun = false;
		}
		if (mFeedDecoderThread != null) {
			mFeedDecoderThread.isRun = false;
		}
		if (mDispatchThread != null) {
			try {
				mDispatchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mDispatchThread = null;
		if (mFeedDecoderThread != null) {
			try {
				mFeedDecoderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mFeedDecoderThread = null;
		destroyDecoder();
		mStatus = DECODER_STATUS_UNINIT;
	}
	
	public void pause() {
		mStatus = DECODER_STATUS_PAUSE;
	}

	/**
	 * width is compared with the width last configured into the codec. For example, going from
	 * 1280 to 640 rebuilds the decoder through reinit and start before this frame is queued. A
	 * saved width of 0 means none yet, so it never triggers a rebuild.
	 */
	public void setVideoData(String uid, byte[] videobuf, int nType, int len,
			int width, int height) {
		if (mStatus != DECODER_STATUS_DECODING) {
			return;
		}
		// Frames are discarded until isKeyFrame accepts one; the flag is only set here, so later
		// frames skip the check.
		if (!mIFrameFound) {
			mIFrameFound = isKeyFrame(videobuf);
			if (!mIFrameFound) {
				return;
			}
		}
		nVideoWidth = width;
		nVideoHeight = height;
		if (nVideoWidthSaved != width && nVideoWidthSaved != 0) {
			reinit();
			start();
		}
		nVideoWidthSaved = width;
		VideoBuf vb = new VideoBuf();
		vb.videobuf = videobuf;
		vb.dataType = nType;
		vb.len = len;
		vb.width = width;
		vb.height = height;
		// Adding under the feed semaphore keeps the list from changing while putBufferToDecoder
		// reads or trims it.
		try {
			mFeedDecoderThreadSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mBufList.add(vb);
		mFeedDecoderThreadSemaphore.release();
	}

	@SuppressLint("NewApi")
	private void initMediaDecoder() {
		try {
			mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		} catch (IOException e) {
			e.printStackTrace();
			// Without a codec the decoder stays uninitialised, which isUninit() tells the caller.
			mStatus = DECODER_STATUS_UNINIT;
			return;
		}
		MediaFormat mediaFormat;
		Log.e(TAG, "createVideoFormat:" + nVideoWidth + "X" + nVideoHeight);
		mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 
				nVideoWidth, nVideoHeight);
		// Records the configured width for the change check in setVideoData.
		nVideoWidthSaved = nVideoWidth;
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2048);
		mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, 2048);
		mediaCodec.configure(mediaFormat, mSurface, null, 0);
		mediaCodec.start();
		// Before Lollipop, codec buffers are reached by index through these cached arrays; later
		// releases fetch each buffer from the codec.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { 
			inputBuffers = mediaCodec.getInputBuffers();
			outputBuffers = mediaCodec.getOutputBuffers();
		}
	}

	/**
	 * Exceptions while queueing end of stream or stopping are only logged, and the reference is
	 * cleared either way, so the next initMediaDecoder creates a new codec.
	 */
	@SuppressLint("NewApi")
	private void destroyDecoder() {
		if (mediaCodec != null) {
			int inputBufferIndex;
			try {
				do {
					// Waits 10 ms at a time for a free input buffer. The worker threads are stopped
					// or held out here, so ready output buffers are released in between; otherwise
					// no input buffer would come back when all of them hold frames. End of stream is
					// queued before stop() and release().
					inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
					if (inputBufferIndex >= 0) {
						mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else {
						getBufferFromDecoder();
					}
				} while(inputBufferIndex < 0);
			} catch (Exception e) {
				Log.w("destroyDecoder ", e.toString());
			}
			inputBuffers = null;
			outputBuffers = null;
			try {
				mediaCodec.stop();
				mediaCodec.release();
			} catch (Exception e) {
				Log.w("destroyDecoder ", e.toString());
			}
			mediaCodec = null;
		}			
	}

	/**
	 * Runs on the feed thread with the feed permit held. It moves at most one frame per call, and
	 * only if an input buffer is free at once (timeout 0); otherwise the frame stays at the head
	 * for the next pass.
	 */
	@SuppressLint("NewApi")
	private void putBufferToDecoder() {
		if (mBufList.size() > 0) {
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
			if (inputBufferIndex >= 0) {
				VideoBuf vb = mBufList.get(0);
				if (vb == null || vb.videobuf == null) {
					mBufList.remove(vb);
					return;
				}
				ByteBuffer inputBuffer;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					inputBuffer = inputBuffers[inputBufferIndex];
				} else {
					inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
				}
				// A frame with a negative length, or more bytes than its array or the input buffer
				// holds, is not copied. The claimed buffer is handed back empty so it is not lost,
				// and the frame is dropped without advancing the timestamp.
				if (inputBuffer == null || vb.len < 0 || vb.len > vb.videobuf.length
						|| vb.len > inputBuffer.capacity()) {
					Log.e(TAG, "invalid frame length:" + vb.len);
					mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, mTimeStamp*1000000/10, 0);
					mBufList.remove(vb);
					return;
				}
				((Buffer) inputBuffer).clear();
				inputBuffer.put(vb.videobuf, 0, vb.len);
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, vb.len, mTimeStamp*1000000/10, 0);
				mTimeStamp++;
				mBufList.remove(vb);
			}
			// Past 50 waiting frames, frames are dropped from the head until one that isKeyFrame
			// accepts comes first, or the list is empty.
			if (mBufList.size() > 50) {
				while (mBufList.size() > 0) {
					VideoBuf vb = mBufList.get(0);
					if (vb == null || vb.videobuf == null) {
						mBufList.remove(vb);
						continue;
					}
					if (isKeyFrame(vb.videobuf)) {
						break;
					}
					mBufList.remove(vb);
				}
				Log.e(TAG, "mBufList too large,clear it now!!!!!!!!!!!!!!!!");
				return;
			}
		}
	}
	
	/**
	 * Takes every ready output buffer without waiting and releases each with render set, which
	 * shows it on mSurface. The loop stops at the first negative code, including the format and
	 * buffer change notices, so the next call continues the drain.
	 */
	@SuppressLint("NewApi")
	private void getBufferFromDecoder() {
		if (mediaCodec == null) {
			return;
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		ByteBuffer outBuffer;
		int outputBufferIndex;
		do {
			outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 0);
			switch (outputBufferIndex) {
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				Log.d(TAG, "New format " + mediaCodec.getOutputFormat());
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					outputBuffers = mediaCodec.getOutputBuffers();
				}
				break;
			default:
				if (outputBufferIndex >= 0) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						outBuffer = outputBuffers[outputBufferIndex];
					} else {
						outBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
					}
					// Render the decoded frame to the surface
					mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
				}
				break;
			}
		} while (outputBufferIndex >= 0);
	}

	/**
	 * Polls every 1 ms and feeds one frame per pass while decoding.
	 */
	class FeedDecoderThread extends Thread {
		public boolean isRun = true;

		@Override
		public void run() {
			while (isRun) {
				switch (mStatus) {
				case DECODER_STATUS_DECODING:
					try {
						mFeedDecoderThreadSemaphore.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					putBufferToDecoder();
					mFeedDecoderThreadSemaphore.release();
					break;
				default:
					break;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.e(TAG, "FeedDecoderThread:" + System.currentTimeMillis());
		}
	}

	/**
	 * Polls every 10 ms and drains all ready output per pass while decoding.
	 */
	class DecodedImageDispatchThread extends Thread {
		public boolean isRun = true;

		@Override
		public void run() {
			while (isRun) {
				switch (mStatus) {
				case DECODER_STATUS_DECODING:
					try {
						mDecodedImageDispatchThreadSemaphore.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getBufferFromDecoder();
					mDecodedImageDispatchThreadSemaphore.release();
					break;
				default:
					break;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.e(TAG, "DecodedImageDispatchThread:" + System.currentTimeMillis());
		}
	}

	/**
	 * Accepts a 0x01 at index 2 followed by a byte whose low four bits are 7, or, with at least
	 * five bytes, the same pair one position later. Earlier bytes are not examined.
	 */
	private boolean isKeyFrame(byte[] videobuf) {
		if (videobuf == null || videobuf.length < 4) {
			return false;
		}
		if ((videobuf[2] == 0x01 && (videobuf[3] & 0xf) == 0x07)
				|| (videobuf.length >= 5 && videobuf[3] == 0x01 && (videobuf[4] & 0xf) == 0x07)) {
			return true;
		}
		return false;
	}

	/**
	 * UNINIT before init creates a codec and after stop, INITED before the threads exist, DECODING
	 * while frames are accepted, and PAUSE during reinit or after pause.
	 */
	private final int DECODER_STATUS_UNINIT = 0;
	private final int DECODER_STATUS_INITED = 1;
	private final int DECODER_STATUS_DECODING = 2;
	private final int DECODER_STATUS_PAUSE = 3;
	private int mStatus = DECODER_STATUS_UNINIT;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	/**
	 * One queued frame; putBufferToDecoder copies the first len bytes of videobuf.
	 */
	class VideoBuf {
		public byte[] videobuf;
		public int dataType;
		public int len;
		public int width;
		public int height;
	}
}
