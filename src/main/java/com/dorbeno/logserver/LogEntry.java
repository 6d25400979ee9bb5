/*
 * Holds one log record and converts it between a little-endian binary form and text lines. parse
 * and readFromStream read a header and hand the body to readPayload, which fills priority, tag and
 * message from zero-terminated byte strings. Both callers then replace the receive time that
 * readPayload stamps with the header time. toString renders each message line with a UTC
 * timestamp, priority letter, padded tag and pid. All multi-byte reads go through readShort and
 * readInt, which build on readByte and its per-instance oneByte buffer.
 */
package com.dorbeno.logserver;

import android.annotation.SuppressLint;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A single log record, read from a binary stream or created locally.
 *
 * @see com.dorbeno.logserver.LogServer
 */
public final class LogEntry {
    /**
     * Shared by all entries and set to UTC by the static block, so timestamps print in UTC
     * whatever the device zone.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    final static TimeZone utc = TimeZone.getTimeZone("UTC");
    private int payloadLength;
    public int pid;
    public int uid;
    public int seconds;
    public int nanos;
    public byte priority;
    public String tag;
    public String message;
    /**
     * Reused by every readByte call on this instance.
     */
    byte[] oneByte = new byte[1];

    public LogEntry() {
    }

    static {
        timeFormat.setTimeZone(utc);
    }

    public LogEntry(int pid, char priority, String tag, String msg) {
        this.priority = LogServer.charToLevel(priority);
        this.pid = pid;
        this.tag = tag;
        this.message = msg;
        setTime(new Date());
    }

    public LogEntry(int pid, byte priority, String tag, String msg) {
        this.priority = priority;
        this.pid = pid;
        this.tag = tag;
        this.message = msg;
        setTime(new Date());
    }

    private void setTime(Date time) {
        // Example: 1234567 ms splits into seconds 1234 and nanos 567000000.
        seconds = (int) (time.getTime() / 1000);
        nanos = (int) ((time.getTime() % 1000) * 1000000);
    }

    private void writeLine(PrintWriter out, String message) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(seconds * 1000 + (nanos / 1000));
        // Rebuilds milliseconds from seconds and nanos; the long literal keeps seconds times 1000
        // from overflowing int.
        out.append(timeFormat.format(new Date(seconds * 1000L + (nanos / 1000000))));
        // Priorities outside levelChars print as '?'.
        out.append(' ').append(priority >= 0 && priority < LogServer.levelChars.length ? LogServer.levelChars[priority] : '?').append('/').append(tag);
        // padding
        if (tag.length() < 8) {
            // Pads the tag to 8 columns by taking the spaces from index tag.length() to 8: tag
            // "Net" gets 5 spaces, and tags of 8 or more characters get none.
            out.append("        ", tag.length(), 8);
        }
        out.print('(');
        out.print(pid);
        out.print("): ");
        // message
        out.println(message);
    }

    @Override
    public final String toString() {
        StringWriter str = new StringWriter();
        PrintWriter w = new PrintWriter(str);
        writeTo(w);
        return str.toString();
    }

    private void writeTo(PrintWriter out) {
        if (message.contains("\n")) {
            // Each line gets its own header; split drops trailing empty pieces, so "a\nb\n" prints
            // two lines.
            for (String line : message.split("\n")) {
                writeLine(out, line);
            }
        } else {
            writeLine(out, message);
        }
    }

    /**
     * Reads the next message from the stream.
     *
     * @return false if the record was kept as unparsed bytes
     */
    public final boolean parse(int pid, InputStream in) throws IOException {
        // Header order is one type byte, a 2-byte tid, then 4-byte seconds and nanos: 11 bytes in
        // all.
        int priority = readByte(in);
        int tid = readShort(in);
        int sec = readInt(in);
        int nanos = readInt(in);
        // Type 2 marks a record that is not decoded; its bytes are kept as escaped text and the
        // method returns false.
        if (priority == 2) { // binary
            StringBuilder buf = new StringBuilder(80);
            byte[] omesseebytbuf = new byte[2048];
            // One read takes whatever is available, up to 2048 bytes; a -1 at end of stream skips
            // the loop and leaves the message empty.
            int read = in.read(omesseebytbuf);
            for (int i = 0; i < read; i++) {
                int c = omesseebytbuf[i] & 0xff;
                if (c < 32 || c > 126) {
                    // Bytes outside printable ASCII 32..126 become \xNN; for example, byte 10
                    // becomes \x0a.
                    buf.append(String.format("\\x%02x", c));
                } else {
                    buf.append((char) c);
                }
            }
            this.message = buf.toString();
            this.tag = "unparsed";
            this.seconds = sec;
            this.nanos = nanos;
            return false;
        } else {
            // The payload carries its own priority byte; the header type byte is not stored.
            readPayload(pid, tid, in);
            this.seconds = sec;
            this.nanos = nanos;
            return true;
        }

    }

    /**
     * Reads the priority byte, then the tag and the message as zero-terminated strings; each byte
     * becomes one char, so multi-byte text is not decoded.
     */
    public final void readPayload(int pid, int tid, InputStream in) throws IOException {
        int priority;
        this.pid = pid;
        this.uid = tid;
        priority = readByte(in);
        this.priority = (byte) priority;
        StringBuilder buf = new StringBuilder(80);
        int c;
        // Stops at a zero byte; an end of stream inside the strings throws EOFException from
        // readByte.
        while ((c = readByte(in)) > 0) {
            buf.append((char) c);
        }
        this.tag = buf.toString();
        buf.setLength(0);
        while (true) {
            c = readByte(in);
            if (c <= 0) {
                break;
            }
            buf.append((char) c);
        }
        this.message = buf.toString();
        long now = System.currentTimeMillis();
        seconds = (int) (now / 1000);
        this.nanos = (int) ((now % 1000) * 1000000);
    }

    /**
     * Header layout is a 2-byte payload length, 2 ignored bytes, then 4-byte pid, uid, seconds and
     * nanos: 20 bytes before the payload.
     */
    final void readFromStream(InputStream in) throws IOException {
        this.payloadLength = readShort(in);
        readShort(in); // ignored
        this.pid = readInt(in);
        this.uid = readInt(in);
        int sec = readInt(in);
        int nanos = readInt(in);
        this.readPayload(this.pid, this.uid, in);
        // readPayload stamps the receive time; the header time wins, as in parse.
        this.seconds = sec;
        this.nanos = nanos;
        if (this == null) {
            byte[] payload = new byte[this.payloadLength];
            in.read(payload);
            int i1 = 1;
            this.priority = payload[0];
            while (payload[i1] != 0 && i1 < payload.length) {
                i1++;
            }
            this.tag = new String(payload, 1, i1 - 1);
            int i2 = payload.length;
            while (payload[i2 - 1] == 0) {
                i2--;
            }
            this.message = new String(payload, i1 + 1, i2 - i1);
        }

    }

    /**
     * Little-endian unsigned 16-bit value; Java evaluates the left readByte first, so bytes 0x34
     * 0x12 give 0x1234.
     */
    private int readShort(InputStream in) throws IOException {
        return readByte(in) + (256 * readByte(in));
    }

    private int readInt(InputStream in) throws IOException {
        // Int arithmetic wraps, so a high half of 0xFFFF yields the negative two's-complement
        // value; bytes 01 02 03 04 give 0x04030201.
        return readShort(in) + (65536 * readShort(in));
    }

    private int readByte(InputStream in) throws IOException {
        int read = in.read(oneByte);
        // Both end of stream (-1) and a read of zero bytes are treated as EOF.
        if (read != 1) {
            throw new EOFException("read=" + read);
        }
        // Masking gives 0..255, so callers never see a negative byte.
        return oneByte[0] & 0xff;
    }
}
