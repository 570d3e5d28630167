package codec.qr;

import java.util.Map;

import app.barcode.a_2;
import app.barcode.c_2;
import app.barcode.g_2;
import app.barcode.h_2;

import q4.b_2;

import z4.f_2;

public final class QRCodeWriter implements g_2 {

    @Override
    public b_2 a(String contents, a_2 format, int width, int height,
                                   Map<c_2, ?> hints) throws h_2 {

        // Empty contents are rejected here; null contents fail on isEmpty().
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != a_2.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is accepted: the output then grows to the QR size including the quiet zone.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' +
                    height);
        }

        // Defaults are level L and a 4-module margin. Hint values are read through toString(), so
        // an enum or a string both work. A bad name or number throws.
        y4.a_2 errorCorrectionLevel = y4.a_2.L;
        int quietZone = QUIET_ZONE_SIZE;
        if (hints != null) {
            if (hints.containsKey(c_2.ERROR_CORRECTION)) {
                errorCorrectionLevel = y4.a_2.valueOf(hints.get(c_2.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(c_2.MARGIN)) {
                quietZone = Integer.parseInt(hints.get(c_2.MARGIN).toString());
            }
        }

        f_2 code = z4.c_2.n(contents, errorCorrectionLevel, hints);
        return renderBitMatrix(code, width, height, quietZone);
    }

    private static final int QUIET_ZONE_SIZE = 4;


    public static b_2 renderBitMatrix(f_2 code, int width, int height,
                                                      int quietZone) {
        z4.b_2 input = code.a();

        if (input == null) {
            throw new IllegalStateException();
        }

        int inputWidth = input.e();
        int inputHeight = input.d();
        // The quiet zone is added on both sides. Example: 21 modules with a margin of 4 gives 29.
        int qrWidth = inputWidth + (quietZone << 1);
        int qrHeight = inputHeight + (quietZone << 1);
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        // Integer scale. The output is never smaller than the QR with its quiet zone, so the
        // multiple is at least 1.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
        // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
        // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
        // handle all the padding from 100x100 (the actual QR) up to 200x160.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        b_2 output = new b_2(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                // Only dark modules are drawn, each as a multiple-by-multiple block; everything
                // else stays unset.
                if (input.b(inputX, inputY) == 1) {
                    output.h(outputX, outputY, multiple, multiple);
                }
            }
        }

        return output;
    }

}
