/*
 * Reads a MaxiCode from an image that holds only the unrotated code. sampleGrid samples the
 * image's enclosing rectangle into a 30 by 33 bit grid, MaxiCodeDecoder corrects and decodes that
 * grid, and decode wraps the text and raw bytes in a MAXICODE Result with no result points.
 * The reader holds only a decoder instance and keeps no per-scan state, so reset has nothing to
 * clear.
 */
package maxicode.reader;

import com.google.zxing.maxicode.decoder.MaxiCodeDecoder;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

public final class MaxiCodeReader implements Reader {

  /**
   * Shared zero-length array, because sampling a pure image finds no finder points to report.
   */
  private static final ResultPoint[] EMPTY_RESULT_POINTS = new ResultPoint[0];

  private final MaxiCodeDecoder decoder = new MaxiCodeDecoder();

  /**
   * Without hints: no PURE_BARCODE hint, so no code is found.
   */
  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }

  /**
   * Locates and decodes a MaxiCode in a pure image.
   *
   * @return the decoded result, with the error correction level as metadata when known
   * @throws ChecksumException if error correction fails
   * @throws FormatException if the MaxiCode mode is not supported
   * @throws NotFoundException if the PURE_BARCODE hint is missing or no code is found
   */
  @Override
  public Result decode(BinaryBitmap image, Map hints)
      throws ChecksumException, FormatException, NotFoundException {
    // Only pure images are handled. The hint's value is ignored; if the PURE_BARCODE key is
    // absent, the image is treated as holding no code.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.getNotFoundInstance();
    }
    BitMatrix bits = sampleGrid(image.getBlackMatrix());
    DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(decoderResult.getText(),
                                          decoderResult.getRawBytes(),
                                          EMPTY_RESULT_POINTS,
                                          BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static BitMatrix sampleGrid(BitMatrix image)
      throws NotFoundException {

    int[] enclosingRectangle = image.getEnclosingRectangle();
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits of the 30 x 33 grid
    BitMatrix bits = new BitMatrix(30, 33);
    for (int y = 0; y < 33; y++) {
      // Samples the vertical centre of row y. For height 66, row 0 gives top + 33/33 = top + 1,
      // and row 1 gives top + (66+33)/33 = top + 3.
      int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // Odd rows are shifted by half a module
        int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

}
