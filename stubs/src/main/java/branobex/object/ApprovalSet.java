// Stand-in for the host application's set of approval decisions of a work item; not the real host.
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class ApprovalSet {
    private final List<ApprovalItem> items = new ArrayList<>();

    public List<ApprovalItem> getItems() {
        return items;
    }

    public void add(ApprovalItem item) {
        items.add(item);
    }
}
