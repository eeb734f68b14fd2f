package branobex.rest;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import javax.ws.rs.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.api.Workflower;
import branobex.object.ApprovalItem;
import branobex.object.ApprovalSet;
import branobex.object.Attributes;
import branobex.object.Comment;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityRequest;
import branobex.object.QueryOptions;
import branobex.object.TaskResult;
import branobex.object.WorkItem;
import branobex.object.WorkflowSummary;
import branobex.persistence.Sequencer;
import branobex.rest.model.ApproveRequest;
import branobex.rest.model.CreateAccessRequestBody;
import branobex.rest.model.SnApproval;
import branobex.tools.GeneralException;

@Tag(name = "ServiceNowIIQCustomResource")
@SecurityScheme(name = "bearerAuth", description = "Authentication is working through the bearer pattern. You can use basic flow with encoded username and password or generate access keys through the IIQ admin panel which will allow you to use OAuth flow and JWT access token", scheme = "bearer", type = SecuritySchemeType.HTTP)
@Path("Custom")
public class ServiceNowIIQCustomResource extends BaseResource {

    private static Log logger = LogFactory.getLog(ServiceNowIIQCustomResource.class);

    private void addSnowApprovalsToAccessRequest(CreateAccessRequestBody body, BranoBexContext context,
                                                 IdentityRequest identityRequest, TaskResult taskResult) {
        logger.debug("Create access request body " + body);
        if (body.snApprovalInfo.isEmpty()) {
            logger.info("No approvals are present for access request " + identityRequest.getName());
            return;
        }

        Identity targetIdentity = null;
        Identity requester = null;
        try {
            targetIdentity = getIdentity(body.identityName, "name");
            requester = getIdentity(body.snOpenedBy, body.identityAttributeName);
        } catch (GeneralException e) {
            logger.error("Requested identity " + body.identityName + " not found in IIQ", e);
            logger.warn("Skipping creating approval summary as " + body.identityName + " is missing in IIQ ");
            return;
        }

        WorkflowSummary summary = (WorkflowSummary) taskResult.getAttribute("workflowSummary");
        List<WorkflowSummary.ApprovalSummary> approvalSummaries = summary.getInteractions();

        if (summary.getStep().equals("end")) {
            approvalSummaries = identityRequest.getApprovalSummaries();
        }
        if (approvalSummaries == null) approvalSummaries = new ArrayList<>();

        for (SnApproval snApproval : body.snApprovalInfo) {
            if (snApproval.isApprovedInSN.isEmpty() || !snApproval.isApprovedInSN.equals("yes")) {
                logger.debug("Skipping creating approval summary for " + snApproval.snApprover
                        + " as it is whether not approved or no longer needed");
                continue;
            }

            Identity approver = null;
            try {
                approver = getIdentity(snApproval.snApprover, body.identityAttributeName);
            } catch (GeneralException e) {
                logger.error("Requested identity " + body.identityName + " not found in IIQ", e);
                logger.warn("Skipping creating approval summary as " + body.identityName + " is missing in IIQ ");
                break;
            }
            if (targetIdentity == null || requester == null || approver == null) {
                logger.warn("Skipping creating approval summary as required " +
                        "\"target identity\"/ \"requester identity\"/ \"approver identity\" is missing in IIQ ");
                continue;
            }


            // Date time conversion starting for approval start and end dates
            Date snApprovalStartDt = null, snApprovalEndDt = null;
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (snApproval.snApprovalStartDate != null) {
                try {
                    snApprovalStartDt = sf.parse(snApproval.snApprovalStartDate);
                } catch (ParseException e) {
                    logger.error("Error occurred while parsing ServiceNow approval start date", e);
                    logger.warn("Skipping creating approval summary as ServiceNow approval start date "
                            + snApproval.snApprovalStartDate + " is not valid");
                    break;
                }
            }
            if (snApproval.snApprovalEndDate != null) {
                try {
                    snApprovalEndDt = sf.parse(snApproval.snApprovalEndDate);
                } catch (ParseException e) {
                    logger.error("Error occurred while parsing ServiceNow approval end date", e);
                    logger.warn("Skipping creating approval summary as ServiceNow approval end date "
                            + snApproval.snApprovalEndDate + " is not valid");
                    break;
                }
            }
            // Date time conversion finished for approval start and end dates

            String description = null;
            if (!body.taskId.isEmpty() || !body.identityName.isEmpty()) {
                description = "ServiceNow Catalog Approval - RITM : " + body.taskId + " - Account Changes for User: "
                        + body.identityName;
            } else {
                logger.warn("Skipping creating approval summary as ServiceNow approval description is not available ");
                break;
            }
            try {
                // Creating work-item for ServiceNow approval start
                logger.debug("creating work-item for ServiceNow approval "+approver.getName());
                WorkItem workItem = new WorkItem();
                workItem.setType(WorkItem.Type.Approval);
                workItem.setOwner(approver);
                workItem.setRequester(requester);
                Sequencer sequencer = new Sequencer();
                workItem.setName(sequencer.generateId(context, workItem));
                workItem.setRenderer("lcmWorkItemRenderer.xhtml");
                workItem.setLevel(WorkItem.Level.Normal);
                workItem.setTarget(targetIdentity);
                workItem.setTargetClass(Identity.class.getName());
                workItem.setDescription(description);
                workItem.setHandler("branobex.api.Workflower");
                workItem.setIdentityRequestId(identityRequest.getReferenceName());

                Attributes attributes = new Attributes();
                workItem.setAttributes(attributes);

                ApprovalSet approvalSet = new ApprovalSet();
                ApprovalItem approvalItem = new ApprovalItem();
                approvalItem.setOperation(body.action);
                approvalItem.setApplication(body.application);
                approvalItem.setNativeIdentity(body.identityName);
                approvalItem.setValue(body.accessType + " " + body.accessName);
                approvalItem.setAttribute("externalTaskId", body.taskId);
                approvalItem.setAttribute("flow", "AccessRequest");
                approvalItem.setAttribute("interface", "LCM");
                approvalItem.setAttribute("operation", "EntitlementAdd");

                approvalSet.add(approvalItem);
                attributes.put("approvalSet", approvalSet);
                attributes.put("identityDisplayName", targetIdentity.getDisplayableName());
                attributes.put("identityName", targetIdentity.getName());

                context.startTransaction();
                context.saveObject(workItem);
                context.commitTransaction();
                logger.debug("work-item with name " + workItem.getName() + " created successfully for ServiceNow approval " + approver.getName());
                // Creating work-item for ServiceNow approval finished

                WorkItem createdWorkItem = (WorkItem) context.getObjectByName(WorkItem.class, workItem.getName());

                // Approving work-item start
                logger.debug("Approving workitem " + workItem.getName());
                ApproveRequest approval = new ApproveRequest();
                approvalItem.approve();
                logger.debug("Workitem " + workItem.getName() + " approved successfully");
                // Approving work-item finished

                if (!snApproval.snApprovalComments.isEmpty()) {
                    approval.comments += snApproval.snApprovalComments;
                }
                Workflower wfSNApprovalFinish = new Workflower(context);
                wfSNApprovalFinish.finish(createdWorkItem);

                // Creating approval summary start
                logger.debug("adding approval summary for workitem " + workItem.getName() + " in list");
                WorkflowSummary.ApprovalSummary approvalSummary = new WorkflowSummary.ApprovalSummary();
                approvalSummary.setOwner(approver.getName());
                approvalSummary.setRequest(description);
                approvalSummary.setWorkItemId(createdWorkItem.getId());
                approvalSummary.setWorkItemType(workItem.getType());
                approvalSummary.setCompleter(approver.getName());
                approvalSummary.setState(WorkItem.State.Finished);
                approvalSummary.setStartDate(snApprovalStartDt);
                approvalSummary.setEndDate(snApprovalEndDt);
                approvalSummary.setApprovalSet(workItem.getApprovalSet());
                List<Comment> comments = new ArrayList<>();

                if (!snApproval.snApprovalComments.isEmpty()) {
                    comments.add(new Comment(snApproval.snApprovalComments, snApproval.snApprover));
                    approvalSummary.setComments(comments);
                }
                approvalSummaries.add(approvalSummary);
                // Creating approval summary finished

            } catch (GeneralException e) {
                logger.error("Failed to create and approve workitem", e);
            }
        }

        if (!approvalSummaries.isEmpty()) {
            if (summary.getStep().equals("end")) {
                identityRequest.setAttribute("approvalSummaries", approvalSummaries);
            } else {
                summary.setInteractions(approvalSummaries);
                taskResult.setAttribute("workflowSummary", summary);
            }
        }
    }


    private Identity getIdentity(String identityAttributeValue, String identityAttributeName) throws GeneralException {
        logger.debug("Fetching identity with identityAttributeValue=" + identityAttributeValue + " and identityAttributeName =" + identityAttributeName);
        Identity identity = null;
        if (identityAttributeValue.isEmpty() || identityAttributeName.isEmpty()) {
            logger.warn("Invalid identity attribute name " + identityAttributeName + " or Invalid identity attribute value " + identityAttributeValue);
        } else {
            BranoBexContext context = BranoBexFactory.getCurrentContext();
            QueryOptions queryOptions = new QueryOptions();
            queryOptions.addFilter(Filter.eq(identityAttributeName, identityAttributeValue));
            Iterator iterator = context.search(Identity.class, queryOptions);
            if (iterator.hasNext()) {
                identity = (Identity) iterator.next();
            }
        }
        return identity;
    }
}
