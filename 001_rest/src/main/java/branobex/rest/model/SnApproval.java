/*
 * Holds one approval's approved flag, comments, start and end dates and approver, all kept as
 * strings and bound as the JAXB root element snApprovalInfo.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "snApprovalInfo")
public class SnApproval {
    public String isApprovedInSN;
    public String snApprovalComments;
    public String snApprovalEndDate;
    public String snApprovalStartDate;
    public String snApprover;

    /**
     * Quotes every field, so when CreateAccessRequestBody prints its snApprovalInfo list each
     * approval appears in full, with nulls shown as 'null'.
     */
    @Override
    public String toString() {
        return "SnApproval{" +
                "isApprovedInSN='" + isApprovedInSN + '\'' +
                ", snApprovalComments='" + snApprovalComments + '\'' +
                ", snApprovalEndDate='" + snApprovalEndDate + '\'' +
                ", snApprovalStartDate='" + snApprovalStartDate + '\'' +
                ", snApprover='" + snApprover + '\'' +
                '}';
    }
}
