// Stand-in for the host application's state of a workflow run (its case and its output); not the real host.
package branobex.workflow;

import branobex.object.Attributes;

public class WorkflowContext {
    private final WorkflowCase workflowCase;
    private final Attributes<String, Object> arguments;

    public WorkflowContext(WorkflowCase workflowCase, Attributes<String, Object> arguments) {
        this.workflowCase = workflowCase;
        this.arguments = arguments;
    }

    public WorkflowCase getWorkflowCase() {
        return workflowCase;
    }

    public Attributes<String, Object> getArguments() {
        return arguments;
    }
}
