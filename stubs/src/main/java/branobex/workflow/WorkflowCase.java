// Stand-in for the host application's record of one workflow run; not the real host.
package branobex.workflow;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

public class WorkflowCase {
    private final List<Message> messages = new ArrayList<>();

    public void addMessages(List<Message> more) {
        if (more != null) {
            messages.addAll(more);
        }
    }
}
