/*
 * Encodes a string as an Aztec barcode and scales it into a bitmap at least as large as the
 * requested size. The public encode methods take the charset, error-correction percentage and
 * layer count from optional hints, falling back to ISO-8859-1 and the encoder's defaults. They
 * pass these to encodeAztec, which checks the format, turns the text into bytes and runs the ZXing
 * Aztec encoder. renderCode then scales the resulting symbol matrix and centers it in the output.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class AztecWriter implements Writer {

    private static BitMatrix encodeAztec(String contents,
                                         BarcodeFormat format,
                                         int width,
                                         int height,
                                         Charset charset,
                                         int errorCorrectionPercent,
                                         int layers) {
        // Any format other than AZTEC is rejected before any encoding work, so this writer serves
        // only that one barcode type.
        if (format != BarcodeFormat.AZTEC) {
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
        }
        // The charset decides which bytes the encoder sees, so text with characters outside the
        // chosen charset does not round-trip.
        AztecCode aztec = Encoder.encode(contents.getBytes(charset), errorCorrectionPercent, layers);
        return renderCode(aztec, width, height);
    }

    private static BitMatrix renderCode(AztecCode aztec, int width, int height) {
        BitMatrix input = aztec.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        // The output never shrinks below the symbol's own size, so a requested width or height of
        // 0 gives the unscaled matrix in that dimension.
        int outputWidth = Math.max(width, inputWidth);
        int outputHeight = Math.max(height, inputHeight);
        // The scale is the largest whole factor that fits both dimensions, so modules stay square.
        // For example, a 23x23 symbol placed into 100x80 gives min(4, 3) = 3.
        int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
        // The leftover space is split evenly to center the symbol. In the example, (100 - 69) / 2
        // = 15 on the left and (80 - 69) / 2 = 5 on top.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        // Each dark input module becomes a multiple-by-multiple block. Light modules need no work
        // because a new BitMatrix starts with every bit clear.
        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.get(inputX, inputY)) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }

        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        // Delegates with null hints, so every default applies.
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
        Charset charset = StandardCharsets.ISO_8859_1;
        int errorCorrectionPercent = Encoder.DEFAULT_EC_PERCENT;
        int layers = Encoder.DEFAULT_AZTEC_LAYERS;

        if (hints != null) {
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                // The hint is read through its string form, so any value whose toString is a
                // charset name works. An unknown name makes Charset.forName throw.
                charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // Numeric hints are parsed from their string form, so a non-numeric value throws
                // NumberFormatException before any encoding starts.
                errorCorrectionPercent =
                    Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
                layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
            }
        }

        return encodeAztec(contents, format, width, height, charset, errorCorrectionPercent, layers);
    }
}
