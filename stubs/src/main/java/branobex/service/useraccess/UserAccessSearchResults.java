// Stand-in for the host application's page of request-access search results; not the real host.
package branobex.service.useraccess;

import java.util.List;
import java.util.Map;

public class UserAccessSearchResults {
    private final List<Map<String, Object>> results;
    private final int totalResultCount;

    public UserAccessSearchResults(List<Map<String, Object>> results, int totalResultCount) {
        this.results = results;
        this.totalResultCount = totalResultCount;
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }

    public int getTotalResultCount() {
        return totalResultCount;
    }
}
