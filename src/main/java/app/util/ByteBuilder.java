/*
 * Wraps a growable in-memory byte buffer with append, search and copy-out operations. clear
 * discards the buffer for good: afterwards the searches return -1 and toByteArray returns an empty
 * array, and nothing creates a new buffer.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteBuilder 
    {
        ByteArrayOutputStream b = null;
        public ByteBuilder(int size)
        {
            b = new ByteArrayOutputStream(size);
        }

        /**
         * A len of -1 raises an IOException and 0 appends nothing; other invalid offset or length
         * values reach write, whose exception is passed on, and after clear the null buffer gives
         * a NullPointerException. All of these leave through rethrow as they are, so a checked
         * IOException can escape without a throws clause.
         */
        public void append(byte[] buffer, int offset, int len) {
            try {
                if (len == -1) {
                    throw new IOException("append length <= 0");
                } else if (len > 0) {
                    b.write(buffer, offset, len);
                }
            } catch (Exception e) {
                //Pass the original exception on to the caller unwrapped
                throw ByteBuilder.<RuntimeException>rethrow(e);
            }
        }

        public void clear() {
            try {
                if (b!=null) {
                    b.reset();
                    b.flush();
                    b.close();
                    b = null;
                }
            } catch (Exception e) {}
        }
        /**
         * Copies the whole buffer on each call and scans forward, e.g. for bytes {5,9,9} and 9 it
         * returns 1.
         */
        public int indexOf(byte el)
        {
            if (b!=null) {
                int index = -1;
                int foundIndex = -1;
                for (byte bb : b.toByteArray())
                {
                    index++;
                    if (bb == el)
                    {
                        foundIndex = index;
                        break;
                    }
                }
                return foundIndex;
            } else {
                return -1;
            }
        }
        /**
         * Scans the copy from the end, so for bytes {5,9,9} and 9 it returns 2.
         */
        public int lastIndexOf(byte el)
        {
            if (b!=null) {
                byte[] bArray = b.toByteArray();
                int foundIndex = -1;
                for (int i = bArray.length - 1; i >= 0; i--)
                {
                    if (bArray[i] == el)
                    {
                        foundIndex = i;
                        break;
                    }
                }
                return foundIndex;
            } else {
                return -1;
            }
        }

        public byte[] toByteArray() {
            if (b!=null) {
                return b.toByteArray();
            } else {
                return new byte[] {};
            }
        }

        /**
         * T is inferred as RuntimeException at the call site, so the compiler asks for no throws
         * clause, while the erased cast leaves the thrown object unchanged; the return type only
         * lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    } //end of ByteBuilder
