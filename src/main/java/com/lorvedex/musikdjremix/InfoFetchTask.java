/*
 * Gives the info tasks a shared AsyncTask base and a parser for ID3 tags read straight from a
 * stream. readTrackInfo reads a 10-byte header. An ID3v2.3/2.4 tag is then read whole and its
 * frames walked; otherwise the stream is skipped to its last 128 bytes to look for ID3v1. Helpers
 * decode the syncsafe or plain sizes and the frames' text.
 */
package com.lorvedex.musikdjremix;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Common type of the track info tasks, so a screen can hold and cancel whichever one runs. It also
 * reads the ID3 tags that AssetInfoTask and HttpInfoLoader hand on.
 */
abstract class InfoFetchTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Reads artist, album and year from the ID3v2.3/2.4 tag at the start of the file, or else from
     * the ID3v1 tag in its last 128 bytes (length is the file size, -1 if unknown). Returns null
     * when the file has none of the three.
     */
    static TrackInfo readTrackInfo(InputStream in, long length) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        // A stream shorter than ten bytes throws EOFException here, an IOException to callers.
        data.readFully(header);
        TrackInfo info = new TrackInfo();
        long read = header.length;
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3' && (header[3] == 3 || header[3] == 4)) {
            int version = header[3];
            byte[] tag = new byte[syncsafe(header, 6)];
            data.readFully(tag);
            read += tag.length;
            int pos = 0;
            if ((header[5] & 0x40) != 0) {
                // Extended header: v2.4 counts its size field in, v2.3 does not.
                pos = version == 4 ? syncsafe(tag, 0) : int32(tag, 0) + 4;
            }
            // A zero byte where a frame id should start marks padding and ends the walk. Each
            // frame has a 10-byte header: 4 id, 4 size, 2 flags.
            while (pos + 10 <= tag.length && tag[pos] != 0) {
                String id = new String(tag, pos, 4, "ISO-8859-1");
                int size = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
                pos += 10;
                // A negative or overlong size ends parsing but keeps the fields found so far.
                if (size < 0 || pos + size > tag.length) {
                    break;
                }
                // Size 1 is only the encoding byte, so an empty text frame is skipped.
                if (size > 1) {
                    String text = decodeText(tag, pos, size);
                    if ("TPE1".equals(id)) {
                        info.artist = text;
                    } else if ("TALB".equals(id)) {
                        info.album = text;
                    } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                        // A v2.4 recording time such as "1999-05-01" keeps only its year.
                        info.year = text.length() > 4 ? text.substring(0, 4) : text;
                    }
                }
                pos += size;
            }
        } else if (length >= 128 + read) {
            // Example: a 1000-byte file without ID3v2 skips 1000 - 128 - 10 = 862 bytes to reach
            // its last 128.
            data.skipBytes((int) (length - 128 - read));
            byte[] v1 = new byte[128];
            data.readFully(v1);
            if (v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
                // Fixed ID3v1 offsets: artist and album take 30 bytes each from 33 and 63, and the
                // year the four bytes from 93.
                info.artist = latin1(v1, 33, 30);
                info.album = latin1(v1, 63, 30);
                info.year = latin1(v1, 93, 4);
            }
        }
        if (isEmpty(info.artist) && isEmpty(info.album) && isEmpty(info.year)) {
            return null;
        }
        return info;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static int syncsafe(byte[] b, int off) {
        // Each byte gives its low 7 bits, for a 28-bit value: bytes 00 00 02 01 give 2*128 + 1 =
        // 257.
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    private static int int32(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    /**
     * A text frame starts with its encoding: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8.
     */
    private static String decodeText(byte[] b, int off, int size) {
        String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
        int encoding = b[off];
        // An unknown encoding byte falls back to ISO-8859-1.
        String charset = encoding >= 0 && encoding < 4 ? charsets[encoding] : charsets[0];
        String text = new String(b, off + 1, size - 1, Charset.forName(charset));
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static String latin1(byte[] b, int off, int len) {
        String text = new String(b, off, len, Charset.forName("ISO-8859-1"));
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }
}
