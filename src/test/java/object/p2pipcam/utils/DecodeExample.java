package object.p2pipcam.utils;

import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Decodes an H.264 Annex-B file as a camera app would:
 * mvn -B test -Dtest=DecodeExample -Dh264=FILE [-Dwidth=640 -Dheight=480]
 * Robolectric's ShadowMediaCodec stands in for the device's decoder and prints what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeExample {

	@Test
	public void decodeFile() throws Exception {
		String path = System.getProperty("h264");
		if (path == null) {
			fail("name an H.264 Annex-B file with -Dh264=FILE");
		}
		File file = new File(path);
		if (!file.isFile()) {
			fail("no such file: " + file);
		}
		byte[] stream = Files.readAllBytes(file.toPath());
		List<byte[]> units = new ArrayList<byte[]>();
		int start = -1;
		for (int i = 0; i + 2 < stream.length; i++) {
			if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
				int unitStart = i > 0 && stream[i - 1] == 0 ? i - 1 : i;
				if (start >= 0) {
					units.add(Arrays.copyOfRange(stream, start, unitStart));
				}
				start = unitStart;
				i += 2;
			}
		}
		if (start >= 0) {
			units.add(Arrays.copyOfRange(stream, start, stream.length));
		}
		int largest = 0;
		for (byte[] unit : units) {
			largest = Math.max(largest, unit.length);
		}

		int[] decoded = {0};
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(largest, largest,
				(in, out) -> {
					if (in.remaining() == 0) {
						return; // the end of stream that stop() queues
					}
					int typeAt = in.get(in.position() + 2) == 1 ? 3 : 4;
					decoded[0]++;
					System.out.println("frame " + decoded[0] + ": NAL type "
							+ (in.get(in.position() + typeAt) & 0x1f) + ", " + in.remaining() + " bytes");
				}));

		int width = Integer.getInteger("width", 640);
		int height = Integer.getInteger("height", 480);
		HardwareDecorder decoder = new HardwareDecorder();
		decoder.init(new Surface(new SurfaceTexture(0)), width, height);
		decoder.start();
		for (byte[] unit : units) {
			int nalType = unit[unit[2] == 1 ? 3 : 4] & 0x1f;
			decoder.setVideoData("example", unit, nalType, unit.length, width, height);
			Thread.sleep(10); // a camera's pace, so the decoder keeps up
		}
		Thread.sleep(200); // let the frames drain before stop()
		decoder.stop();
		System.out.println("frames given: " + units.size() + ", frames decoded: " + decoded[0]
				+ ", isUninit after stop: " + decoder.isUninit());
	}
}
