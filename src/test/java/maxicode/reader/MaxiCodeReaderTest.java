package maxicode.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** zxing has no MaxiCode writer: the symbol is built here from zxing's module map and its RS encoder. */
public class MaxiCodeReaderTest {
    static final Map<DecodeHintType, Boolean> PURE = Map.of(DecodeHintType.PURE_BARCODE, true);

    /** A 60 x 66 pixel image of a mode-4 (or other mode) symbol; `errors` secondary codewords spoiled. */
    static BinaryBitmap symbol(int mode, String text, int errors) throws Exception {
        int[] cw = new int[144];
        cw[0] = mode;
        Arrays.fill(cw, 1, 104, 33); // pad
        for (int i = 0; i < text.length(); i++) {
            cw[i < 9 ? 1 + i : 11 + i] = text.charAt(i) - 'A' + 1; // code set A letters
        }
        ReedSolomonEncoder rs = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        int[] primary = Arrays.copyOf(cw, 20);
        rs.encode(primary, 10);
        System.arraycopy(primary, 10, cw, 10, 10);
        for (int half = 0; half < 2; half++) {
            int[] block = new int[62];
            for (int j = 0; j < 42; j++) block[j] = cw[20 + 2 * j + half];
            rs.encode(block, 20);
            for (int k = 0; k < 20; k++) cw[104 + 2 * k + half] = block[42 + k];
        }
        for (int i = 0; i < errors; i++) cw[30 + 2 * i] ^= 0x15;
        Field f = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        f.setAccessible(true);
        int[][] bitnr = (int[][]) f.get(null);
        int w = 60, h = 66;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xFFFFFFFF);
        pixels[0] = pixels[w - 1] = pixels[(h - 1) * w + w - 2] = 0xFF000000; // corners of the sampled area
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                int bit = bitnr[y][x];
                if (bit >= 0 && (cw[bit / 6] >> (5 - bit % 6) & 1) != 0) {
                    pixels[(2 * y + 1) * w + 2 * x + 1 + (y & 1)] = 0xFF000000;
                }
            }
        }
        return new BinaryBitmap(new GlobalHistogramBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void decodesAPureSymbolCorrectingErrors() throws Exception {
        Result result = new MaxiCodeReader().decode(symbol(4, "CALLATAXINOW", 5), PURE);
        assertEquals("CALLATAXINOW", result.getText());
        assertEquals(BarcodeFormat.MAXICODE, result.getBarcodeFormat());
        assertEquals("4", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    public void failsWithoutThePureHintOnBlankImagesOnUnknownModesAndOnTooManyErrors() throws Exception {
        MaxiCodeReader reader = new MaxiCodeReader();
        assertThrows(NotFoundException.class, () -> reader.decode(symbol(4, "TAXI", 0)));
        int[] white = new int[60 * 66];
        Arrays.fill(white, 0xFFFFFFFF);
        assertThrows(NotFoundException.class, () -> reader.decode(
                new BinaryBitmap(new GlobalHistogramBinarizer(new RGBLuminanceSource(60, 66, white))), PURE));
        assertThrows(FormatException.class, () -> reader.decode(symbol(6, "TAXI", 0), PURE));
        assertThrows(ChecksumException.class, () -> reader.decode(symbol(4, "TAXI", 30), PURE));
    }
}
