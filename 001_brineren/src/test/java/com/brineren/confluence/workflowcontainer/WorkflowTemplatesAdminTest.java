/*
 * Exercises workflow template administration against the hosted plugin. It covers the store's
 * record of each sample workflow's status, who may open the global and space admin pages, and
 * importing from a repository that the host itself serves. It also covers the background tasks
 * that clear a space's history, set page states and link a global template to spaces. call sends a
 * GET, or a url-encoded POST when a form is given, as a user. task pulls a long-running task out
 * of a response page by its data-task-id. await polls for about ten seconds until the background
 * work reaches the wanted point.
 */
package com.brineren.confluence.workflowcontainer;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflowcontainer.services.LinkWorkflowToSpaceCategoryService;
import com.brineren.workflow.StateService;
import com.brineren.workflow.template.LinkedTemplateManager;

import hoststub.sal.HostRequestFactory;
import hoststub.settings.HostAccessModeService;
import hoststub.task.HostLongRunningTaskManager;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Workflow templates administration through the plugin as the host launcher starts it: the workflow store and its
 * sample workflows, the global and space workflow pages, the import from the remote repository (a file the host
 * serves), clearing a space's history, setting the state of a space's pages and linking a template to the spaces of
 * a category.
 */
class WorkflowTemplatesAdminTest extends HostedPluginTest {
    /**
     * Pages of this workflow start in Draft; approving its Review approval moves them to Done,
     * which is final. Each test that starts with it expects a new page in Draft.
     */
    private static final String APPROVAL = "{workflow:name=Approval}{state:Draft|approved=Done}{approval:Review}{state}"
            + "{state:Done|final=true}{state}{workflow}";

    /**
     * A null form means a GET; otherwise the form is posted as application/x-www-form-urlencoded.
     * Redirects are not followed, so 403 and other codes arrive as the host returned them.
     */
    private HttpResponse<String> call(String user, String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Checks up to 100 times at 100 ms, about ten seconds in all. It then asserts once more, so a
     * timeout fails with the message instead of passing unnoticed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), "the background task did not get there");
    }

    /** the long running task whose id the page shows in data-task-id */
    private ConfluenceAbstractLongRunningTask task(String page) {
        // The id is the text between the quotes of the first data-task-id attribute. If there is
        // no match, the test fails with the whole page as its message.
        Matcher id = Pattern.compile("data-task-id=\"([^\"]+)\"").matcher(page);
        assertTrue(id.find(), page);
        // The id is looked up in the host's task manager stub. The cast lets callers poll the
        // task's progress meter.
        return (ConfluenceAbstractLongRunningTask) ((HostLongRunningTaskManager) host.get(LongRunningTaskManager.class)).getLongRunningTask(id.group(1));
    }

    /**
     * Gives null when the page has no latest state, which is how a cleared history shows below.
     */
    private String stateOf(long pageId) {
        PageState state = bean(StateAccessor.class).getLatestState(page(pageId));
        return state == null ? null : state.getName();
    }

    @Test
    void theSampleWorkflowsKeepTheStatusTheAdministratorGaveThem() throws Exception {
        start(true, null);
        WorkflowContainerManager store = bean(WorkflowContainerManager.class);
        // After registration, the Simple Approval and Document Review samples exist, and a sample
        // nobody has touched reports ENABLED.
        store.registerSampleWorkflowsIfRequired();
        Workflow simple = store.getWorkflowTemplate(null, "Simple Approval");
        assertEquals(SampleWorkflowStatusEnum.ENABLED, store.getSampleWorkflowStatus(simple));

        // Making the global sample inactive and saving it turns its status to DISABLED. It also
        // drops out of the available templates.
        store.setGlobalWorkflowActive(null, "Simple Approval", false);
        store.saveWorkflowTemplate(null, simple, true, "edited");
        assertEquals(SampleWorkflowStatusEnum.DISABLED, store.getSampleWorkflowStatus(simple));
        assertFalse(store.getAvailableWorkflowTemplates(null).stream().anyMatch(w -> "Simple Approval".equals(w.getName())));

        Workflow review = store.getWorkflowTemplate(null, "Document Review");
        // Removing a sample records REMOVED against it, and saving the same workflow again brings
        // it back to ENABLED. The status follows the latest administrator action.
        store.removeWorkflowTemplate(null, "Document Review");
        assertEquals(SampleWorkflowStatusEnum.REMOVED, store.getSampleWorkflowStatus(review));
        store.saveWorkflowTemplate(null, review, false, "added again");
        assertEquals(SampleWorkflowStatusEnum.ENABLED, store.getSampleWorkflowStatus(review));
    }

    @Test
    void administratorsSeeTheGlobalTemplatesAndSpaceAdministratorsTheSpacePages() throws Exception {
        start(true, null);
        bean(WorkflowContainerManager.class).registerSampleWorkflowsIfRequired();

        // The global page lists both samples by data-name for the administrator, and alice gets
        // 403. The space page likewise shows the initialize-states control only to the
        // administrator.
        HttpResponse<String> global = call("admin", "/admin/globalworkflows.action", null);
        assertEquals(200, global.statusCode(), global.body());
        assertTrue(global.body().contains("data-name=\"Simple Approval\"") && global.body().contains("data-name=\"Document Review\""), global.body());
        assertEquals(403, call("alice", "/admin/globalworkflows.action", null).statusCode());

        HttpResponse<String> space = call("admin", "/spaces/spaceworkflows.action?key=DOC", null);
        assertEquals(200, space.statusCode(), space.body());
        assertTrue(space.body().contains("id=\"initialize-states\""), space.body());
        assertEquals(403, call("alice", "/spaces/spaceworkflows.action?key=DOC", null).statusCode());
        // With a space key, the support console renders for that space; without one, it answers
        // 404.
        assertTrue(call("admin", "/spaces/spaceworkflowssupportconsole.action?key=DOC", null).body().contains("data-space-key=\"DOC\""));
        assertEquals(404, call("admin", "/spaces/spaceworkflowssupportconsole.action", null).statusCode());
    }

    @Test
    void aWorkflowIsImportedFromTheRepositoryOnceItIsReachable() throws Exception {
        start(true, null);
        WorkflowContainerManager store = bean(WorkflowContainerManager.class);
        // Before the outbound URL setting is set, the repository page can only report that the
        // repository could not be read.
        String unreachable = call("admin", "/admin/globalworkflowsrepository.action", null).body();
        assertTrue(unreachable.contains("could not be read"), unreachable);

        // Pointing the outbound URL at the host's own base URL lets the host serve the repository
        // file. The finally block clears the system property so later tests start unreachable
        // again.
        System.setProperty(HostRequestFactory.OUTBOUND_URL_SETTING, host.getBaseUrl());
        try {
            // reload=true reads the repository again, and category=general narrows the list:
            // quick-check belongs to general, policy-review does not.
            String general = call("admin", "/admin/globalworkflowsrepository.action?reload=true&category=general", null).body();
            assertTrue(general.contains("data-id=\"quick-check\"") && !general.contains("data-id=\"policy-review\""), general);
            // The REST listing is asked with no category and names both Policy Review and
            // Approval.
            HttpResponse<String> remote = rest("GET", "admin", "/remote/workflows", null);
            assertEquals(200, remote.statusCode(), remote.body());
            assertTrue(remote.body().contains("\"Policy Review\"") && remote.body().contains("\"Approval\""), remote.body());

            // Installing globally by repository id creates a global template named Policy Review,
            // shown by the workflow-installed marker.
            String installed = call("admin", "/admin/installglobalworkflow.action", "workflowId=policy-review").body();
            assertTrue(installed.contains("id=\"workflow-installed\""), installed);
            assertNotNull(store.getWorkflowTemplate(null, "Policy Review"));
            // Installing into DOC makes a production workflow for that space only, with no global
            // template of the same name.
            call("admin", "/spaces/installspaceworkflow.action", "key=DOC&workflowId=quick-check");
            assertTrue(store.isProductionWorkflowExists("DOC", "Quick Check"));
            assertFalse(store.isWorkflowTemplateExists(null, "Quick Check"));
            // An id the repository does not have yields the install error marker on the page.
            // alice may not install into the space at all.
            assertTrue(call("admin", "/admin/installglobalworkflow.action", "workflowId=missing").body().contains("id=\"workflow-install-error\""));
            assertEquals(403, call("alice", "/spaces/installspaceworkflow.action", "key=DOC&workflowId=quick-check").statusCode());
        } finally {
            System.clearProperty(HostRequestFactory.OUTBOUND_URL_SETTING);
        }
    }

    @Test
    void clearingASpacesHistoryRemovesTheStatesOfItsPages() throws Exception {
        start(true, APPROVAL);
        long pageId = createPage("alice", "Policy", null);
        assertEquals("Draft", stateOf(pageId));

        // The clear action is refused for alice, and also for the administrator while the host is
        // read-only. Read-only is switched off again before the real run.
        assertEquals(403, call("alice", "/spaces/doclearworkflowhistory.action", "key=DOC").statusCode());
        ((HostAccessModeService) host.get(AccessModeService.class)).setReadOnly(true);
        assertEquals(403, call("admin", "/spaces/doclearworkflowhistory.action", "key=DOC").statusCode());
        ((HostAccessModeService) host.get(AccessModeService.class)).setReadOnly(false);
        // The GET page asks for confirmation and posts to doclearworkflowhistory.action.
        assertTrue(call("admin", "/spaces/clearworkflowhistory.action?key=DOC", null).body().contains("doclearworkflowhistory.action"));

        // Posting starts the clearing task. Its final status counts 3 pages and blog posts
        // although only one page was created here, so content already in the space is cleared too.
        ConfluenceAbstractLongRunningTask clearing = task(call("admin", "/spaces/doclearworkflowhistory.action", "key=DOC").body());
        await(() -> clearing.getProgressMeter().isCompletedSuccessfully());
        assertEquals("Done: the workflow history of 3 pages and blog posts is cleared.", clearing.getProgressMeter().getStatus());
        // Every state of the page is removed, not only the latest, so stateOf gives null.
        assertTrue(bean(StateService.class).getStates(page(pageId)).isEmpty());
        assertNull(stateOf(pageId));
    }

    @Test
    void initialisingStatesSetsThePagesOfTheNamedWorkflow() throws Exception {
        start(true, APPROVAL);
        long spacePage = createPage("alice", "Handbook", null);
        assertEquals("Draft", stateOf(spacePage));

        // alice is refused. The page starts in Draft, so the await only passes once the
        // administrator's task has moved it to Done.
        assertEquals(403, call("alice", "/spaces/initializestates.action", "key=DOC&workflowName=Approval&stateName=Done&override=true").statusCode());
        assertNotNull(task(call("admin", "/spaces/initializestates.action", "key=DOC&workflowName=Approval&stateName=Done&override=true").body()));
        await(() -> "Done".equals(stateOf(spacePage)));
    }

    @Test
    void aGlobalWorkflowIsLinkedToTheSpacesOfACategoryAndToSpacesMadeInIt() throws Exception {
        start(true, null);
        // DOC and ENG carry the team:handbook label and OPS does not. ENG is already linked to
        // Approval, so only DOC is left to link for the handbook category.
        Space engineering = host.getSpaceManager().createSpace("ENG", "Engineering");
        host.getSpaceManager().createSpace("OPS", "Operations");
        host.getLabelManager().addLabel(space().getDescription(), new Label("team:handbook"));
        host.getLabelManager().addLabel(engineering.getDescription(), new Label("team:handbook"));
        WorkflowContainerManager store = bean(WorkflowContainerManager.class);
        store.saveWorkflowTemplate(null, store.renderWorkflow(APPROVAL), true, "new");
        bean(LinkedTemplateManager.class).addTemplateLink("ENG", "Approval");

        LinkWorkflowToSpaceCategoryService service = bean(LinkWorkflowToSpaceCategoryService.class);
        // The category name handbook gives the label, and only labelled spaces not yet linked to
        // Approval come back.
        Label category = service.getSpaceCategoryLabel("handbook");
        List<Space> spaces = service.getSpacesToBeLinkedToAGlobalWorkflow("Approval", category);
        assertEquals(List.of("DOC"), spaces.stream().map(Space::getKey).toList());

        // The task is started directly on the service, so the administrator is signed in first.
        signIn("admin");
        // Of DOC and ENG, one is linked and one ends as an error. DOC gets an active production
        // workflow, while OPS, not in the list, gets none.
        LongRunningTaskId taskId = service.startSpacesLinkedToWorkflowTask("Approval", List.of("DOC", "ENG"));
        ConfluenceAbstractLongRunningTask task = (ConfluenceAbstractLongRunningTask)
                ((HostLongRunningTaskManager) host.get(LongRunningTaskManager.class)).getLongRunningTask(taskId);
        await(() -> String.valueOf(task.getProgressMeter().getStatus()).startsWith("Done"));
        assertEquals("Done: 1 of 2 spaces linked, 1 errors.", task.getProgressMeter().getStatus());
        assertTrue(store.getProductionWorkflow("DOC", "Approval").isActive());
        assertNull(store.getProductionWorkflow("OPS", "Approval"));

        DefaultLinkedTemplateManager links = bean(DefaultLinkedTemplateManager.class);
        // A space-label link from handbook to Approval makes a blueprint-created event for a space
        // in that category link the template to it.
        links.addSpaceLabelLink("handbook", "Approval");
        Properties blueprintCreated = new Properties();
        // The event is a plain Properties object identified by its _emitter. categories is a comma
        // list, and handbook being one of its entries is enough.
        blueprintCreated.setProperty("_emitter", "net.junovi.confluence.blueprint-creator.SpaceFromBlueprintCreated");
        blueprintCreated.setProperty("spaceKey", "OPS");
        blueprintCreated.setProperty("categories", "other,handbook");
        host.get(EventPublisher.class).publish(blueprintCreated);
        assertEquals(List.of("Approval"), links.getLinkedTemplateNames("OPS"));
        // Removing the space also drops its template links.
        host.get(EventPublisher.class).publish(new SpaceRemoveEvent(this, host.getSpaceManager().getSpace("OPS")));
        assertTrue(links.getLinkedTemplateNames("OPS").isEmpty());
    }
}
