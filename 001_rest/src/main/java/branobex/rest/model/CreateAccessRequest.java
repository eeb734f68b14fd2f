/*
 * Result of creating an access request: the identity request id and any error strings.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateAccessRequest")
public class CreateAccessRequest {
    public String identityRequestId;
    public String[] errors;
}
