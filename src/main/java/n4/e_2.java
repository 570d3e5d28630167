/*
 * Routes an encode request to a format-specific writer chosen by the format constant, passes every
 * argument through unchanged and returns that writer's result. Thirteen formats are mapped. A new
 * writer is built on each call, so calls share no writer state.
 */
package n4;

import java.util.Map;

import barcode.j_2;
import barcode.k_2;
import barcode.m_2;
import barcode.p_2;
import barcode.w_2;

public final class e_2 implements g_2 {
    @Override
    public q4.b_2 a(String contents, a_2 format, int width, int height, Map<c_2, ?> hints) throws h_2 {
        g_2 writer;
        switch (format) {
            case EAN_8:
                writer = new k_2();
                break;
            case UPC_E:
                writer = new w_2();
                break;
            case EAN_13:
                writer = new j_2();
                break;
            case UPC_A:
                writer = new p_2();
                break;
            case QR_CODE:
                writer = new x4.a_2();
                break;
            case CODABAR:
                writer = new u4.b_2();
                break;
            case CODE_39:
                writer = new u4.f_2();
                break;
            case CODE_93:
                writer = new u4.h_2();
                break;
            case CODE_128:
                writer = new u4.d_2();
                break;
            case ITF:
                writer = new m_2();
                break;
            case PDF_417:
                writer = new v4.a_2();
                break;
            case DATA_MATRIX:
                writer = new s4.a_2();
                break;
            case AZTEC:
                writer = new o4.a_2();
                break;
            // An unmapped format fails with an unchecked IllegalArgumentException instead of the
            // declared exception, and a null format throws NullPointerException at the switch.
            default:
                throw new IllegalArgumentException("No encoder available for format ".concat(String.valueOf(format)));
        }
        return writer.a(contents, format, width, height, hints);
    }
}
