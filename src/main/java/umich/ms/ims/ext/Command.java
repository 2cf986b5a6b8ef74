/*
 * Holds the pieces of one external command line and joins them in a fixed order when toString is
 * called. The constructor fixes the executable, the shared options and the flags for input and
 * output, and the setters fill in the per-run parts.
 */
package umich.ms.ims.ext;

public class Command {

    private String prefix = "";
    private String command = "";
    private String commonParams = "";

    private String params = "";
    private String inParam = "";
    private String inArg = "";
    private String outParam = "";
    private String outArg = "";

    public Command(String prefix, String command, String commonParams, String inParam, String outParam) {
        this.prefix = prefix;
        this.command = command;
        this.commonParams = commonParams;
        this.inParam = inParam;
        this.outParam = outParam;
    }
    public void setParams(String params) {
        this.params = params;
    }
    public void setInArg(String inArg) {
        this.inArg = inArg;
    }
    public void setOutArg(String outArg) {
        this.outArg = outArg;
    }

    /**
     * Trims each piece and skips empty ones. The output always ends with a space, and both
     * arguments are always quoted, so an unset one shows up as "". Example: command tool, outParam
     * -o, outArg x, inParam -i and inArg a.raw give: tool -o "x" -i "a.raw".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, prefix);
        append(sb, command);
        append(sb, commonParams);
        append(sb, params);
        append(sb, outParam);
        append(sb, "\"" + outArg + "\"");
        append(sb, inParam);
        append(sb, "\"" + inArg + "\"");
        return sb.toString();
    }

    /**
     * A null piece would throw NullPointerException at trim().
     */
    private void append(StringBuilder sb, String s) {
        s = s.trim();
        if(!s.isEmpty())
            sb.append(s).append(" ");
    }
}
