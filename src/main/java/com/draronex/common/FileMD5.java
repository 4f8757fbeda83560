/*
 * Compares files or streams byte for byte and computes a file's MD5 digest as uppercase
 * hexadecimal. fileEqualsByte opens both files and delegates to fileEqualsInputStream, which
 * rejects unequal available() counts before reading a byte at a time. Both getMd5ByFile overloads
 * memory-map the file in chunks of up to 500 MiB and feed each chunk to the digest. The 16 result
 * bytes are rendered as 32 characters through byteToChars and intToChar. Each overload closes the
 * stream it reads, and failures are printed and yield false or an empty string.
 */
package com.draronex.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileMD5 {
    /**
     * 判断传入的两个输入流类容是否相同，参数为false不关闭流
     *
     * @param fis1   输入流
     * @param fis2   输入流
     * @param closeStreams 是否关闭流
     * @return true为相同false为不相同
     */
    public static boolean fileEqualsInputStream(InputStream fis1,
                                                InputStream fis2, boolean closeStreams) {
        boolean flag = false;
        try {
            // For file streams available() gives the bytes remaining, which makes this a cheap
            // size check; other stream kinds may report less than their real length.
            int count1 = fis1.available();
            int count2 = fis2.available();
            // 先读文件输入流的数据长度
            if (count1 == count2) {
                boolean same = true;
                // 如果长度相同，一个字节一个字节的比较
                int b1;
                // Lengths already match, so reading until the first stream ends covers both, and
                // the first differing byte stops the loop.
                while ((b1 = fis1.read()) != -1) {
                    int b2 = fis2.read();
                    if (b2 != b1) {
                        same = false;
                        break;
                    }
                }
                flag = same;
            } else {
                flag = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // With closeStreams false the caller keeps ownership and must close both streams.
            if (closeStreams) {
                try {
                    fis1.close();
                    fis2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;

    }

    /**
     * 用字节流读取二进制文件，然后比较
     *
     * @param oldFile 输入文件1
     * @param newFile 输入文件2
     * @return 是否相同
     */
    public static boolean fileEqualsByte(File oldFile, File newFile) {
        // Stays false when either file cannot be opened, because FileNotFoundException is an
        // IOException and is caught below.
        boolean flag = false;
        try (FileInputStream in1 = new FileInputStream(oldFile);
             FileInputStream in2 = new FileInputStream(newFile)) {
            // Passing true closes both streams inside the comparison; try-with-resources closes
            // them again, which is harmless for file streams.
            flag = fileEqualsInputStream(in1, in2, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return flag;
    }



    /**
     * 1024 × 1024 × 500 = 524,288,000 bytes, which bounds the size of each mapped region for large
     * files.
     */
    private static final long chunkSize = 1024 * 1024 * 500;

    public static String getMd5ByFile(FileInputStream file) {
        StringBuffer value = new StringBuffer();
        try {
            FileChannel fc = file.getChannel();
            // For a freshly opened file stream, available() is the whole file size.
            long remain = file.available();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long position = 0;
            while (position < remain) {
                // For example, a 1,200,000,000-byte file maps 524,288,000 bytes, then another
                // 524,288,000, then the remaining 151,424,000.
                long length = remain - position;
                if (chunkSize <= length) {
                    length = chunkSize;
                }
                MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_ONLY,
                        position, length);
                position += length;
                digest.update(buffer);
            }
            byte[] bytes = digest.digest();
            for (int i = 0; i < bytes.length; i++) {
                value.append(byteToChars(bytes[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns an empty string when hashing failed, since digest bytes are appended only after
        // every chunk was hashed; otherwise it returns 32 hex characters.
        return value.toString();
    }

    public static String getMd5ByFile(File file)
            throws FileNotFoundException {
        StringBuffer value = new StringBuffer();
        // Opened outside the try, so a missing file throws FileNotFoundException to the caller
        // instead of returning an empty string.
        FileInputStream in = new FileInputStream(file);
        try {
            FileChannel fc = in.getChannel();
            // This overload takes the length from the File itself rather than from available().
            long remain = file.length();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long position = 0;
            while (position < remain) {
                long length = remain - position;
                if (chunkSize <= length) {
                    length = chunkSize;
                }
                MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_ONLY,
                        position, length);
                position += length;
                digest.update(buffer);
            }
            byte[] bytes = digest.digest();
            for (int i = 0; i < bytes.length; i++) {
                value.append(byteToChars(bytes[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return value.toString();
    }

    /*
      byte 转化为字符表示
      @param b 字节
      @return 字符数组
    */
    private static char[] byteToChars(byte b) {
        // Masking with 0xF0 before shifting drops the sign bits from byte-to-int promotion, so
        // both nibbles fall in 0..15. For (byte) 0xA7 this yields 'A' then '7'.
        return new char[]{intToChar((b & 0xF0) >> 4), intToChar(b & 0xF)};
    }

    /*
      byte 转化为 char
      @param v 字节
      @return char
    */
    private static char intToChar(int v) {
        // byteToChars passes only 0..15, so it never receives the space; 10..15 map to 'A'..'F'.
        if (v < 0 || v > 15) {
            return ' ';
        } else if (v < 10) {
            return (char) ('0' + v);
        } else {
            return (char) ('A' + (v - 10));
        }
    }
}
