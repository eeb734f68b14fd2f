/*
 * Batches several CreateAccessRequestBody items under shared identity, sn-prefixed, workflow and
 * request-id fields, bound as a JAXB root element whose name JAXB derives from the class name.
 */
package branobex.rest.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CreateMultipleAccessRequestsBody {
    public String identityName;
    public String identityAttributeName;
    public String snOpenedBy;
    public String snSetUpUserName;
    public String workflowName;
    public String reqId;
    public ArrayList<CreateAccessRequestBody> items;

    /**
     * Prints the shared fields quoted, then items through ArrayList.toString, which nests each
     * item's own toString; a null list prints as items=null.
     */
    @Override
    public String toString() {
        return "CreateMultipleAccessRequestsBody{" +
                "identityName='" + identityName + '\'' +
                ", identityAttributeName='" + identityAttributeName + '\'' +
                ", snOpenedBy='" + snOpenedBy + '\'' +
                ", snSetUpUserName='" + snSetUpUserName + '\'' +
                ", workflowName='" + workflowName + '\'' +
                ", reqId='" + reqId + '\'' +
                ", items=" + items +
                '}';
    }
}
