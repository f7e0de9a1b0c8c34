import java.io.IOException;

/**
 * A block of UTF-8 text, one entry a line.
 */
public final class TextTable {
    public int count;
    private String[] lines;

    public TextTable(byte[] data) throws IOException {
        String text = new String(data, "UTF-8");
        // A last line without a line break still counts; a break at the very end adds no entry.
        count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n' || i == text.length() - 1) {
                count++;
            }
        }
        lines = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines[n] = line;
            start = end + 1;
        }
    }

    public String get(int i) {
        return lines[i];
    }
}
