package com.connection.auth2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import com.connection.auth2.AuthenticationProtocol.AuthCallback;

import text.Logger;

/**
 * One message of the authentication exchange. On the wire it is a run of 4-byte big-endian ints
 * and strings (length, ASCII bytes, zero padding to 4 bytes, see XYZAuthMessage.writeString):
 * payload version 1, the class id (770..777), class version 1, the message id, then the fields
 * of the class.
 * <p>
 * Subclasses name some members differently; each pair below answers through the other, and a
 * subclass overrides one of each pair.
 */
public abstract class AuthenticationMessage {
    public static final AtomicInteger sequence = new AtomicInteger();
    /** Logs the exchange in detail. */
    public static volatile boolean logEnabled = false;

    public final Logger logger;
    public final int code;
    public final int sequenceNumber;
    public String alternateLoginName;

    public AuthenticationMessage(Logger logger) {
        this.logger = logger;
        this.code = getVersionCode();
        this.sequenceNumber = sequence.incrementAndGet();
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isLoggingEnabled() {
        return logEnabled;
    }

    /** The class id of the message on the wire. */
    public int getVersionCode() {
        return getClassId();
    }

    public int getClassId() {
        return getVersionCode();
    }

    public int getMsgId() {
        return getMessageId();
    }

    public int getMessageId() {
        return getMsgId();
    }

    /** Reads the message from its bytes. */
    public void parse(byte[] bytes) {
        fromByteArray(bytes);
    }

    public void fromByteArray(byte[] bytes) {
        parse(bytes);
    }

    public abstract byte[] toByteArray();

    /** The bytes framed for the connection: the "#%#%" marker, the length, the message. */
    public byte[] toBytes() {
        return AuthenticationHandler.wrapMessage(toByteArray());
    }

    public abstract void reset();

    /**
     * Handles the received message: updates the protocol and sends the answer through the
     * callback.
     */
    public abstract void process(AuthenticationProtocol protocol, AuthCallback callback) throws UnsupportedEncodingException;

    /** A size the encoder may reserve; 0 when unknown. */
    public int getSizeHint() {
        return 0;
    }

    /** The step of the exchange the message stands for: its message id. */
    public int getState() {
        return getMsgId();
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getAlternateLoginName() {
        return alternateLoginName;
    }

    public void setAlternateLoginName(String name) {
        alternateLoginName = name;
    }

    /** The name read where the alternate login name travels. */
    public void setServerName(String name) {
        setAlternateLoginName(name);
    }

    public String toMsgString() {
        return getName() + "[class=" + getVersionCode() + ", id=" + getMsgId() + ", #" + sequenceNumber + "]";
    }

    public String toLogString() {
        return toMsgString();
    }

    public static int readInt(InputStream in) throws IOException {
        return XYZAuthMessage.readInt(in);
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        XYZAuthMessage.writeInt(out, value);
    }

    public static String readString(InputStream in) throws IOException {
        return XYZAuthMessage.readString(in);
    }

    public static void writeString(OutputStream out, String value) throws IOException {
        XYZAuthMessage.writeString(out, value);
    }
}
