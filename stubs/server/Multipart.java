// Stands in for the realm's REST server, written for this project (the real server can't be had):
// splits a multipart/form-data body (the app's file upload) into its parts.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    static final class Part {
        String name;
        /** Null for a plain form field. */
        String filename;
        String contentType;
        byte[] data;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)");
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** The parts, or null when the body is not well-formed multipart/form-data. */
    static List<Part> parse(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) return null;
        String boundary = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) return null;
        pos += delimiter.length;
        while (true) {
            // "--" after a delimiter closes the body; otherwise a line break starts the next part
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') return parts;
            if (pos + 2 > body.length || body[pos] != '\r' || body[pos + 1] != '\n') return null;
            pos += 2;
            int headersEnd = indexOf(body, headerEnd, pos);
            if (headersEnd < 0) return null;
            Part part = new Part();
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (header.equals("content-disposition")) {
                    Matcher name = NAME.matcher(value);
                    if (name.find()) part.name = unescape(name.group(1));
                    Matcher filename = FILENAME.matcher(value);
                    if (filename.find()) part.filename = unescape(filename.group(1));
                } else if (header.equals("content-type")) {
                    part.contentType = value;
                }
            }
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0 || part.name == null) return null;
            part.data = Arrays.copyOfRange(body, dataStart, dataEnd);
            parts.add(part);
            pos = dataEnd + nextDelimiter.length;
        }
    }

    /** OkHttp writes a quote and line breaks in names as %22, %0D and %0A. */
    private static String unescape(String value) {
        return value.replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
