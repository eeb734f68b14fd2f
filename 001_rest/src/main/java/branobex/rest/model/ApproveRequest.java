/*
 * Bundles comments, errors, approver and identity request ids, plus external task and ticket ids,
 * as strings under JAXB root ApproveRequest.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ApproveRequest")
public class ApproveRequest {
    public String comments;
    public String errors;
    public String approverId;
    public String identityRequestId;
    public String externalTaskId;
    public String externalTicketId;
}
