/*
 * Turns a sampled MaxiCode bit grid into text. BitMatrixParser reads the codewords, and
 * Reed-Solomon correction runs first on the primary block and then on the secondary block.
 * DecodedBitStreamParser then decodes the joined data codewords. The mode read from the corrected primary
 * block sets the secondary block's data and error-correction sizes, so the primary must be
 * corrected first.
 */
package com.google.zxing.maxicode.decoder;

import java.util.Map;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

/**
 * The main class which implements MaxiCode decoding -- as opposed to locating and extracting
 * the MaxiCode from an image.
 */
public final class MaxiCodeDecoder {

    private final ReedSolomonDecoder rsDecoder;

    public MaxiCodeDecoder() {
        rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
    }

    /**
     * Corrects data+ec codewords in place, starting at offset i. Mode 0 takes every codeword; mode
     * 1 takes even positions and mode 2 takes odd positions, each forming a half-size interleaved
     * block. For example, 84+40 in mode 1 gives a 62-codeword block with 20 EC symbols.
     */
    private void correctBlock(byte[] bytes, int i, int data, int ec, int mode) throws ChecksumException {
        int length = data + ec;
        int mod = mode == 0 ? 1 : 2;
        int[] block = new int[length / mod];
        for (int j = 0; j < length; j++) {
            if (mode == 0 || j % 2 == (mode - 1)) {
                block[j / mod] = bytes[j + i] & 0xFF;
            }
        }
        try {
            rsDecoder.decode(block, ec / mod);
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }
        // Only data positions are written back; the corrected EC codewords stay as they were read.
        for (int j = 0; j < data; j++) {
            if (mode == 0 || j % 2 == (mode - 1)) {
                bytes[j + i] = (byte) block[j / mod];
            }
        }
    }

    public DecoderResult decode(BitMatrix bits, Map hints)
            throws ChecksumException, FormatException {

        BitMatrixParser parser = new BitMatrixParser(bits);
        byte[] codewords = parser.readCodewords();

        correctBlock(codewords, 0, 10, 10, 0);

        // The mode is the low four bits of the first corrected codeword.
        int mode = codewords[0] & 0x0F;
        byte[] datawords;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                correctBlock(codewords, 20, 84, 40, 1);
                correctBlock(codewords, 20, 84, 40, 2);
                datawords = new byte[94];
                break;
            case 5:
                correctBlock(codewords, 20, 68, 56, 1);
                correctBlock(codewords, 20, 68, 56, 2);
                datawords = new byte[78];
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        // The ten primary data codewords come first. The secondary data follows from offset 20,
        // which skips the primary's ten EC codewords, giving 10+84 = 94 or 10+68 = 78 bytes.
        System.arraycopy(codewords, 0, datawords, 0, 10);
        System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);

        return DecodedBitStreamParser.decode(datawords, mode);
    }
}
