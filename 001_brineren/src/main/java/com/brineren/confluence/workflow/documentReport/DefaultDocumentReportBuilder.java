/*
 * Builds one DocumentReport from a page of search results, with one WorkflowsReportData row per
 * result. For each result, every stored content property is passed through a fixed chain of
 * mappers. The row is then filled with page, author and space details from the content and its
 * history. Finally, a workflow state started by the add-on is rewritten to show the add-on user.
 * Paging numbers are copied first, so they are present even if parsing a row fails.
 */
package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.reference.EnrichableMap;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.api.model.content.HistoryConf9Compatibility;
import com.brineren.confluence.api.model.search.SearchConf9Compatibility;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.ApprovalsMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.DocumentReportJsonPropertyMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.ReadAckMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.UserApprovalsMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.UsersMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.WorkflowsMapper;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("documentReportBuilder")
public class DefaultDocumentReportBuilder implements DocumentReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(DefaultDocumentReportBuilder.class);
    /**
     * Built once in the constructor and never changed afterwards, so the same mapper instances
     * serve every build call.
     */
    private final List<DocumentReportJsonPropertyMapper> mapperList;
    private final WorkflowUserAccessor workflowUserAccessor;

    /**
     * The order of the mappers matters. Each property goes through them in the order they are
     * added here, so if two mappers write the same field, the one added later wins.
     */
    public DefaultDocumentReportBuilder(@ComponentImport UserAccessor userAccessor, WorkflowUserAccessor
            workflowUserAccessor) {
        mapperList = new ArrayList<DocumentReportJsonPropertyMapper>();
        mapperList.add(new WorkflowsMapper());
        mapperList.add(new UsersMapper(userAccessor));
        mapperList.add(new ApprovalsMapper());
        mapperList.add(new UserApprovalsMapper(userAccessor));
        mapperList.add(new ReadAckMapper());
        this.workflowUserAccessor = workflowUserAccessor;
    }

    @Override
    public DocumentReport build(SearchPageResponse<SearchResult> searchResults) {
        DocumentReport documentReport = new DocumentReport();
        // A single try covers the whole loop. The first failing result ends processing, and the
        // report is still returned with its paging data and the rows added so far.
        try {
            setPaginationMetadata(searchResults, documentReport);

            for (SearchResult result : searchResults) {
                WorkflowsReportData workflowsReportData = new WorkflowsReportData();
                // The entity is cast to Content with no check. The "properties" metadata must be
                // present, because the loop in extractMetadataProperties iterates it directly.
                Content contentEntity = (Content) result.getEntity();


                EnrichableMap<String, JsonContentProperty> properties = (EnrichableMap<String, JsonContentProperty>)
                        contentEntity.getMetadata().get("properties");
                extractMetadataProperties(properties, workflowsReportData);

                // The row is added before its content and user data are filled. If a later step
                // throws, the partly filled row stays in the list.
                documentReport.getWorkflowsReportList().add(workflowsReportData);

                updateContentData(result, contentEntity, workflowsReportData);

                // This must run after extractMetadataProperties, because it reads the
                // state-starter value that the mappers have left on the row.
                updateUserData(workflowsReportData);
            }
        } catch (Exception ex) {
            log.warn("Could not be able to parse report data from CQL response {} ", searchResults, ex);
        }
        return documentReport;
    }

    /**
     * For each entry, the inner JSON string is unwrapped from the property and handed to every
     * mapper together with its key. Which keys a mapper acts on is decided inside that mapper.
     */
    private void extractMetadataProperties(EnrichableMap<String, JsonContentProperty> properties,
                                           WorkflowsReportData workflowsReportData) {
        for (Map.Entry<String, JsonContentProperty> propertyNamePropertyDataEntry : properties.entrySet()) {
            String key = propertyNamePropertyDataEntry.getKey();
            String json = propertyNamePropertyDataEntry.getValue().getValue().getValue();
            applyMapper(key, json, workflowsReportData);
        }
    }

    /**
     * Fills the row's content data from two sources: icon, title, URL and last-modified time come
     * from the search result, while id, type, authors and space come from the Content entity and
     * its history.
     */
    private void updateContentData(SearchResult result, Content contentEntity,
                                   WorkflowsReportData workflowsReportData) {
        workflowsReportData.getContentData().iconCssClass = result.getIconCssClass();
        workflowsReportData.getContentData().title = result.getTitle();
        workflowsReportData.getContentData().url = result.getUrl();
        workflowsReportData.getContentData().updated = SearchConf9Compatibility.getLastModifiedAt(result);

        workflowsReportData.getContentData().id = contentEntity.getId().asLong();
        workflowsReportData.getContentData().type = contentEntity.getType().getType();

        // This expects the history's last-updated reference to be present, because get() is called
        // on it directly.
        Person lastUpdatedBy = contentEntity.getHistory().getLastUpdatedRef().get().getBy();
        workflowsReportData.getContentData().lastUpdatedBy = getUserData(lastUpdatedBy);

        workflowsReportData.getContentData().created = HistoryConf9Compatibility.getCreatedAt
                (contentEntity.getHistory());

        Person createdBy = contentEntity.getHistory().getCreatedBy();
        workflowsReportData.getContentData().createdBy = getUserData(createdBy);

        // The guard sets both space fields to null when there is no space. If reading the key or
        // name throws, the fields that were not yet set keep their defaults.
        try {
            workflowsReportData.getContentData().spaceKey = contentEntity.getSpace() != null
                    ? contentEntity.getSpace().getKey() : null;
            workflowsReportData.getContentData().spaceTitle = contentEntity.getSpace() != null ? contentEntity
                    .getSpace().getName() : null;
        } catch (Exception e) {
            // space data is optional for the report
        }
    }

    /**
     * Only a state started by the literal "com.brineren.workflow" is rewritten, to the add-on
     * user's name, full name and avatar, shown without a profile link. Any other value is left as
     * mapped.
     */
    private void updateUserData(WorkflowsReportData workflowsReportData) {
        if (!"com.brineren.workflow".equals(workflowsReportData.getCurrentStateStartedBy())) {
            return;
        }
        ConfluenceUser user = workflowUserAccessor.getAddonUser();
        workflowsReportData.setCurrentStateStartedBy(user.getName());
        workflowsReportData.getCurrentStateStartedByInfo().displayName = user.getFullName();
        workflowsReportData.getCurrentStateStartedByInfo().profilePicture.path = workflowUserAccessor
                .getAddonUserAvatarPath();
        workflowsReportData.getCurrentStateStartedByInfo().userName = user.getName();
        workflowsReportData.getCurrentStateStartedByInfo().showAsLink = false;
    }

    /**
     * Converts an API Person into the report's user model. When the person has no username,
     * userName is null and showAsLink becomes false, so the name is shown without a link.
     * userKeyProperty is set only when a user key exists and otherwise keeps the model's default.
     */
    private UserContentPropertyModel getUserData(Person person) {
        UserContentPropertyModel userData = new UserContentPropertyModel();
        userData.userName = person.optionalUsername().orElse(null);
        userData.displayName = person.getDisplayName();
        userData.profilePicture = new UserContentPropertyModel.ProfilePictureContentPropertyModel(person
                .getProfilePicture().getPath());
        person.optionalUserKey().ifPresent(userKey -> userData.userKeyProperty = userKey
                .getStringValue());
        userData.showAsLink = userData.userName != null;
        return userData;
    }

    /**
     * Limit and start come from the page request. Size is the number of results on this page and
     * totalSize is the total reported by the search. For example, the second page of 25 out of 60
     * hits has start 25, limit 25, size 25 and totalSize 60.
     */
    private void setPaginationMetadata(SearchPageResponse<SearchResult> searchResults, DocumentReport
            documentReport) {
        documentReport.setLimit(searchResults.getPageRequest().getLimit());
        documentReport.setStart(searchResults.getPageRequest().getStart());
        documentReport.setSize(searchResults.size());
        documentReport.setTotalSize(searchResults.totalSize());
    }

    /**
     * Every mapper is called for the same key and JSON. Mappers write into the shared
     * WorkflowsReportData, so later mappers see what earlier ones set.
     */
    private void applyMapper(String key, String json, WorkflowsReportData workflowsReportData) {
        mapperList.forEach(documentRepoMapper -> documentRepoMapper.map(key, json, workflowsReportData));
    }


}
