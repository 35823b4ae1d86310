/*
 * Checks AztecWriter against ZXing's own Aztec Encoder. The output must have exactly the requested
 * size, with the symbol enlarged by the largest whole factor that fits both sides, centred, and
 * blank everywhere else. An AZTEC_LAYERS hint must choose the symbol's layer count, and any format
 * other than Aztec must throw IllegalArgumentException.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class AztecWriterTest {

    @Test
    public void encodesCentredWithSquareModules() {
        // The reference symbol is encoded with at least 33 percent error correction, and layer
        // count 0 lets the encoder pick the size.
        BitMatrix symbol = Encoder.encode("hello aztec".getBytes(StandardCharsets.ISO_8859_1),
                33, 0).getMatrix();
        BitMatrix out = new AztecWriter().encode("hello aztec", BarcodeFormat.AZTEC, 100, 80);

        assertEquals(100, out.getWidth());
        assertEquals(80, out.getHeight());
        int size = symbol.getWidth();
        // For example, a 19-module symbol in 100 by 80 gives scale min(5, 4) = 4, so it covers 76
        // by 76 pixels with left = 12 and top = 2.
        int scale = Math.min(100 / size, 80 / size);
        int left = (100 - size * scale) / 2;
        int top = (80 - size * scale) / 2;
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 100; x++) {
                int mx = x - left;
                int my = y - top;
                boolean inside = mx >= 0 && my >= 0 && mx < size * scale && my < size * scale;
                boolean expected = inside && symbol.get(mx / scale, my / scale);
                assertEquals("pixel " + x + "," + y, expected, out.get(x, y));
            }
        }
    }

    @Test
    public void hintsChooseTheLayers() {
        // With a requested size of 0 by 0 the output is the bare symbol, so its width shows the
        // layer count the hint chose.
        BitMatrix out = new AztecWriter().encode("A", BarcodeFormat.AZTEC, 0, 0,
                Collections.singletonMap(EncodeHintType.AZTEC_LAYERS, "4"));
        assertEquals(Encoder.encode(new byte[] {'A'}, 33, 4).getMatrix().getWidth(),
                out.getWidth());
    }

    @Test
    public void refusesOtherFormats() {
        assertThrows(IllegalArgumentException.class, () ->
                new AztecWriter().encode("x", BarcodeFormat.QR_CODE, 50, 50));
    }
}
