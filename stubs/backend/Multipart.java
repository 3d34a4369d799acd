/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). Reads the multipart/form-data bodies that the app's NetworkPostZR / ZRService
 * send: a "data" part holding JSON text, then optional image or file parts. Works on bytes, so
 * binary parts are kept unchanged.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Multipart {

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] CRLFCRLF = {'\r', '\n', '\r', '\n'};
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** One part of a multipart body. filename is null for plain fields. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public boolean isFile() {
            return filename != null;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** The boundary parameter of a Content-Type header, or null. */
    public static String boundaryOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.regionMatches(true, 0, "boundary=", 0, 9)) {
                String value = p.substring(9).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /**
     * Splits body at every "--boundary". The app's single-image writer puts no line break
     * between the image bytes and the next delimiter, so delimiters are searched anywhere (not
     * only at line starts), and a CRLF right before a delimiter is dropped when present.
     * Anything before the first delimiter (the app writes a stray "User-Agent" line there) is
     * preamble and ignored.
     */
    public static List<Part> parse(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
                // closing delimiter: what follows is epilogue and ignored
                break;
            }
            int lineEnd = indexOf(body, CRLF, after);
            if (lineEnd < 0) {
                break;
            }
            int headersStart = lineEnd + 2;
            String headers;
            int contentStart;
            if (startsWith(body, CRLF, headersStart)) {
                headers = "";
                contentStart = headersStart + 2;
            } else {
                int headersEnd = indexOf(body, CRLFCRLF, headersStart);
                if (headersEnd < 0) {
                    break;
                }
                headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                contentStart = headersEnd + 4;
            }
            int next = indexOf(body, delim, contentStart);
            int contentEnd = next < 0 ? body.length : next;
            if (contentEnd - 2 >= contentStart && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            }
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);

            String name = null;
            String filename = null;
            String type = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("Content-Disposition")) {
                    Matcher m = NAME.matcher(value);
                    if (m.find()) {
                        name = m.group(1);
                    }
                    Matcher f = FILENAME.matcher(value);
                    if (f.find()) {
                        filename = f.group(1);
                    }
                } else if (key.equalsIgnoreCase("Content-Type")) {
                    type = value;
                }
            }
            if (name != null) {
                parts.add(new Part(name, filename, type, content));
            }
            pos = next;
        }
        return parts;
    }

    private static boolean startsWith(byte[] data, byte[] prefix, int from) {
        if (from + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[from + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
