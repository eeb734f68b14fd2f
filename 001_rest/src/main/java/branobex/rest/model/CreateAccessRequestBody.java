/*
 * Describes one access request to create: the target identity, the access and its application,
 * start and end dates, comments, workflow name, request and task ids, several sn-prefixed fields
 * and a list of SnApproval records. Every field is a public String except snApprovalInfo, and
 * toString renders all of them in one line.
 */
package branobex.rest.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateAccessRequestBody")
public class CreateAccessRequestBody {
    public String accessName;
    public String accessType;
    public String action;
    public String application;
    public String attribute;
    public String comments;
    /**
     * Start and end dates stay as unparsed strings; nothing here checks their format or order.
     */
    public String enddate;
    public String identityAttributeName;
    public String identityName;
    public String reqId;
    public String snClientId;
    public String snOpenedBy;
    public String snSetUpUserName;
    public String startdate;
    public String taskId;
    public String value;
    public String workflowName;
    public ArrayList<SnApproval> snApprovalInfo;

    /**
     * Single-quotes each string field, so an empty value prints as value='' while a null one
     * prints as value='null'; the approval list goes through ArrayList.toString, which calls
     * SnApproval.toString on each element, and prints snApprovalInfo=null when unset.
     */
    @Override
    public String toString() {
        return "CreateAccessRequestBody{" +
                "accessName='" + accessName + '\'' +
                ", accessType='" + accessType + '\'' +
                ", action='" + action + '\'' +
                ", application='" + application + '\'' +
                ", attribute='" + attribute + '\'' +
                ", comments='" + comments + '\'' +
                ", enddate='" + enddate + '\'' +
                ", identityAttributeName='" + identityAttributeName + '\'' +
                ", identityName='" + identityName + '\'' +
                ", reqId='" + reqId + '\'' +
                ", snClientId='" + snClientId + '\'' +
                ", snOpenedBy='" + snOpenedBy + '\'' +
                ", snSetUpUserName='" + snSetUpUserName + '\'' +
                ", startdate='" + startdate + '\'' +
                ", taskId='" + taskId + '\'' +
                ", value='" + value + '\'' +
                ", workflowName='" + workflowName + '\'' +
                ", snApprovalInfo=" + snApprovalInfo +
                '}';
    }
}
