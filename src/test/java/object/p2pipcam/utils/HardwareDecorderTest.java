package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

/** Calls HardwareDecorder as app code does; a stand-in "video/avc" decoder records what reaches it. */
@RunWith(RobolectricTestRunner.class)
public class HardwareDecorderTest {

	private static final int SPS = 0x67;
	private static final int P = 0x41;

	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final List<Integer> configuredWidths = Collections.synchronizedList(new ArrayList<Integer>());
	private final Surface surface = new Surface(new SurfaceTexture(0));
	private HardwareDecorder decoder = new HardwareDecorder();

	@Before
	public void registerStandInDecoder() {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						byte[] bytes = new byte[in.remaining()];
						in.get(bytes);
						received.add(Arrays.toString(bytes));
					}

					@Override
					public void onConfigured(MediaFormat format, Surface s, android.media.MediaCrypto c, int flags) {
						configuredWidths.add(format.getInteger(MediaFormat.KEY_WIDTH));
					}
				}));
	}

	@After
	public void stopDecoder() throws InterruptedException {
		drainAndStop();
	}

	private static byte[] frame(int type, int id) {
		return new byte[] {0, 0, 0, 1, (byte) type, (byte) id};
	}

	private static String str(byte[] frame) {
		return Arrays.toString(frame);
	}

	private void give(byte[] frame) {
		give(frame, 640, 480);
	}

	private void give(byte[] frame, int width, int height) {
		decoder.setVideoData("uid", frame, 0, frame.length, width, height);
	}

	private void started() {
		decoder.init(surface, 640, 480);
		decoder.start();
	}

	private void awaitReceived(int count) throws InterruptedException {
		for (int i = 0; i < 500 && received.size() < count; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		assertEquals(count, received.size());
	}

	/** Lets the frames given reach the decoder, and their outputs be released, before stop(). */
	private void drainAndStop() throws InterruptedException {
		Thread.sleep(50);
		decoder.stop();
	}

	@Test
	public void decodesFromTheFirstKeyFrameInOrderAndReleasesOutputs() throws InterruptedException {
		started();
		give(frame(P, 0));
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 15; i++) {
			byte[] f = frame(i == 1 ? SPS : P, i);
			give(f);
			expected.add(str(f));
		}
		awaitReceived(15);
		assertEquals(expected, received);
	}

	@Test
	public void framesGivenWhilePausedAreDropped() throws InterruptedException {
		started();
		give(frame(SPS, 1));
		awaitReceived(1);
		decoder.pause();
		give(frame(P, 2));
		Thread.sleep(100);
		decoder.start();
		give(frame(P, 3));
		awaitReceived(2);
		assertEquals(Arrays.asList(str(frame(SPS, 1)), str(frame(P, 3))), received);
	}

	@Test
	public void stopNeedsInitBeforeStartDecodesAgain() throws InterruptedException {
		started();
		give(frame(SPS, 1));
		awaitReceived(1);
		drainAndStop();
		assertTrue(decoder.isUninit());
		awaitReceived(2); // the end of stream that stop() queues, empty
		give(frame(P, 2));
		decoder.start();
		give(frame(P, 3));
		assertTrue(decoder.isUninit());
		started();
		give(frame(SPS, 4));
		awaitReceived(3);
		assertEquals(str(frame(SPS, 4)), received.get(2));
	}

	@Test
	public void stopEndsWhileAllTenInputBuffersWaitForTheirOutput() throws InterruptedException {
		// The dispatch thread is held in its first log line, the output format, so it releases no
		// output while ten frames take the codec's ten input buffers.
		CountDownLatch held = new CountDownLatch(1);
		ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("New format")) {
					try {
						held.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		try {
			started();
			for (int i = 1; i <= 10; i++) {
				give(frame(i == 1 ? SPS : P, i));
			}
			awaitReceived(10);
			HardwareDecorder running = decoder;
			decoder = new HardwareDecorder(); // so that @After does not wait on a hung stop()
			Thread stopping = new Thread(running::stop);
			stopping.setDaemon(true);
			stopping.start();
			while (stopping.getState() != Thread.State.WAITING) {
				Thread.sleep(1); // stop() has cleared both flags and waits in join()
			}
			held.countDown();
			stopping.join(5000);
			assertTrue(running.isUninit());
		} finally {
			ShadowLog.stream = null;
		}
	}

	@Test
	public void aNewWidthRebuildsTheCodecAndDecodingGoesOn() throws InterruptedException {
		started();
		give(frame(SPS, 1));
		give(frame(P, 2));
		awaitReceived(2);
		give(frame(SPS, 3), 1280, 720);
		give(frame(P, 4), 1280, 720);
		awaitReceived(5);
		assertEquals(Arrays.asList(640, 1280), configuredWidths);
		assertEquals(Arrays.asList(str(frame(SPS, 3)), str(frame(P, 4))), received.subList(3, 5));
	}

	@Test
	public void aBacklogOverFiftyIsCutUpToTheNextKeyFrame() throws InterruptedException {
		started();
		for (int i = 0; i < 60; i++) {
			give(frame(i == 0 || i == 55 ? SPS : P, i));
		}
		for (int i = 0; i < 500 && !received.contains(str(frame(P, 59))); i++) {
			Thread.sleep(10);
		}
		// A feed cycle in the middle of the burst may cut before the second SPS is queued; the few
		// P frames given after that cut then still reach the decoder.
		assertEquals(str(frame(SPS, 0)), received.get(0));
		assertTrue(received.size() < 12);
		assertEquals(Arrays.asList(str(frame(SPS, 55)), str(frame(P, 56)), str(frame(P, 57)),
				str(frame(P, 58)), str(frame(P, 59))), received.subList(received.size() - 5, received.size()));
	}

	@Test
	public void rules() throws InterruptedException {
		// A length beyond the array or beyond the 64-byte input buffer is queued empty.
		started();
		give(frame(SPS, 1));
		decoder.setVideoData("uid", frame(P, 2), 0, 7, 640, 480);
		byte[] large = new byte[100];
		decoder.setVideoData("uid", large, 0, large.length, 640, 480);
		give(frame(P, 3));
		awaitReceived(4);
		assertEquals(Arrays.asList(str(frame(SPS, 1)), "[]", "[]", str(frame(P, 3))), received);
		drainAndStop();
		received.clear();

		// A null Surface or a 0x0 size initialises nothing.
		decoder = new HardwareDecorder();
		decoder.init(null, 640, 480);
		assertTrue(decoder.isUninit());
		decoder.init(surface, 0, 0);
		assertTrue(decoder.isUninit());

		// A frame shorter than 4 bytes is no key frame; an SPS after a 3-byte start code is one.
		started();
		give(new byte[] {0, 0, 1});
		give(frame(P, 4));
		byte[] sps3 = {0, 0, 1, SPS, 5};
		give(sps3);
		awaitReceived(1);
		assertEquals(str(sps3), received.get(0));
	}
}
