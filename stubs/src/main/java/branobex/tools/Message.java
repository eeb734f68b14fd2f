// Stand-in for the host application's message text; not the real host.
package branobex.tools;

import java.text.MessageFormat;

public class Message {
    private final String text;
    private final Object[] args;

    public Message(String text, Object... args) {
        this.text = text;
        this.args = args;
    }

    @Override
    public String toString() {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
