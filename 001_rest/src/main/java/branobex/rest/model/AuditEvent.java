/*
 * Carries one audit event's fields as a bean whose accessors come from Lombok's @Data; attributes
 * holds free-form extra values next to the fixed fields.
 */
package branobex.rest.model;

import java.util.Map;

import lombok.Data;

@Data
public class AuditEvent {
    private String action;
    private String target;
    private String eventInterface;
    private String clientHost;
    private String application;
    private String instance;
    private Map<String, Object> attributes;
    private String attributeName;
    private String attributeValue;
    private String accountName;
    private String serverHost;
    private String source;
}
