package umich.ms.ims.utils;

public class StringUtils {
    private StringUtils() {}

    /**
     * Appends text to out, word-wrapped into lines no longer than width (indent included), each
     * indented by indent spaces. The text's own line breaks are kept, and a blank line stays blank.
     * A word longer than a whole line gets a line of its own.
     */
    public static void wrapText(String text, StringBuilder out, int indent, int width) {
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            pad.append(' ');
        }
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            int lineLen = 0;
            for (String word : lines[i].trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                if (lineLen > 0 && lineLen + 1 + word.length() > width) {
                    out.append('\n');
                    lineLen = 0;
                }
                if (lineLen == 0) {
                    out.append(pad).append(word);
                    lineLen = indent + word.length();
                } else {
                    out.append(' ').append(word);
                    lineLen += 1 + word.length();
                }
            }
        }
    }
}
