// Stand-in for the host application's request-access resource for one access item; not the real host.
package branobex.rest.ui.requestaccess;

import java.util.Map;

import branobex.api.BranoBexContext;
import branobex.rest.BaseResource;

public class AccessItemResource {
    private final String accessItemId;
    private final BaseResource parent;

    public AccessItemResource(String accessItemId, BaseResource parent) {
        this.accessItemId = accessItemId;
        this.parent = parent;
    }

    public BranoBexContext getContext() {
        return parent.getContext();
    }

    public static class AdditionalQuestionsRequest {
        private final Map<String, Object> inputs;

        public AdditionalQuestionsRequest(Map<String, Object> inputs) {
            this.inputs = inputs;
        }

        public Map<String, Object> getInputs() {
            return inputs;
        }
    }
}
