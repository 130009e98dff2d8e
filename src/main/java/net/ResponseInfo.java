package net;

/**
 * About a response: its status code and the server's message.
 */
public class ResponseInfo {

    public final int code;
    public final String message;

    public ResponseInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
