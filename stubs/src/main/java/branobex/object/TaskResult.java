// Stand-in for the host application's result of a workflow run; not the real host.
package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

public class TaskResult extends BranoBexObject {
    public enum CompletionStatus {
        Success,
        Error
    }

    private CompletionStatus completionStatus;
    private final List<Message> messages = new ArrayList<>();

    public CompletionStatus getCompletionStatus() {
        return completionStatus;
    }

    public void setCompletionStatus(CompletionStatus completionStatus) {
        this.completionStatus = completionStatus;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
