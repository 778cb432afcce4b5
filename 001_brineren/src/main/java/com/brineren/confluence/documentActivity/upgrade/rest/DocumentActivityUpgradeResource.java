/*
 * Exposes the document activity upgrade to global administrators over REST: reading the site-wide
 * report, reading one space's upgrade record, starting a space upgrade and downloading its support
 * zip. Every endpoint first checks Permission.ADMINISTER on the application for the current user
 * and answers 403 otherwise. The per-space endpoints then look the key up and answer 404 for an
 * unknown space. Reads go through DocumentActivityUpgradeService, while a start hands the space to
 * SpaceUpgradeLauncher, which runs the work as a long running task and returns its id.
 */
package com.brineren.confluence.documentActivity.upgrade.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.upgrade.service.SpaceUpgradeLauncher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The REST side of the document activity upgrade admin page (global administrators only):
 * <ul>
 * <li>GET /documentactivity/upgrade: the spaces with legacy workflow history, their upgrade state
 * and the site figures;</li>
 * <li>GET /documentactivity/upgrade/{spaceKey}: the upgrade state of a space;</li>
 * <li>POST /documentactivity/upgrade/{spaceKey}: starts the upgrade of the space and answers the
 * long running task's id;</li>
 * <li>GET /documentactivity/upgrade/{spaceKey}/support: the space's upgrade support file (zip).</li>
 * </ul>
 */
@javax.ws.rs.Path("/documentactivity/upgrade")
@Produces(MediaType.APPLICATION_JSON)
public class DocumentActivityUpgradeResource {

    private static final Logger log = LoggerFactory.getLogger(DocumentActivityUpgradeResource.class);

    /**
     * Supplies the report, the per-space upgrade record and the support zip.
     */
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    /**
     * Starts upgrades; only the task id it returns reaches the caller.
     */
    private final SpaceUpgradeLauncher spaceUpgradeLauncher;
    private final PermissionManager permissionManager;
    private final SpaceManager spaceManager;

    @Autowired
    public DocumentActivityUpgradeResource(DocumentActivityUpgradeService documentActivityUpgradeService,
                                           SpaceUpgradeLauncher spaceUpgradeLauncher,
                                           PermissionManager permissionManager,
                                           SpaceManager spaceManager) {
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.spaceUpgradeLauncher = spaceUpgradeLauncher;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    /**
     * The space of each entry is given by its key and name.
     */
    @GET
    @ReadOnlyAccessAllowed
    public Response getUpgradeData() {
        if (!isAdministrator()) {
            return forbidden();
        }
        Upgrade upgrade = documentActivityUpgradeService.getUpgradeData();
        List<Map<String, Object>> spaces = new ArrayList<>();
        // A report without space entries still answers an empty spaceUpgrades list rather than
        // null.
        if (upgrade.getSpaceUpgrades() != null) {
            for (SpaceUpgrade spaceUpgrade : upgrade.getSpaceUpgrades()) {
                // LinkedHashMap keeps these fields in this order in the JSON. An entry whose space
                // is gone (SpaceUpgradeMapper leaves it null) gets null key and name instead of
                // failing.
                Map<String, Object> space = new LinkedHashMap<>();
                space.put("spaceKey", spaceUpgrade.getSpace() != null ? spaceUpgrade.getSpace().getKey() : null);
                space.put("spaceName", spaceUpgrade.getSpace() != null ? spaceUpgrade.getSpace().getName() : null);
                space.put("totalPages", spaceUpgrade.getTotalPages());
                space.put("totalPagesWithActivity", spaceUpgrade.getTotalPagesWithActivity());
                space.put("needsUpgrade", spaceUpgrade.isNeedsUpgrade());
                space.put("upgradeTask", spaceUpgrade.getUpgradeTask());
                spaces.add(space);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("spaceUpgrades", spaces);
        data.put("upgradeMetadata", upgrade.getUpgradeMetadata());
        data.put("readOnlyMode", upgrade.isReadOnlyMode());
        return Response.ok(data).build();
    }

    @GET
    @javax.ws.rs.Path("/{spaceKey}")
    @ReadOnlyAccessAllowed
    public Response getSpaceUpgrade(@PathParam("spaceKey") String spaceKey) {
        // Checked before the space lookup, so a non-administrator gets 403 whatever the key, and
        // only administrators see the 404 for a missing space.
        if (!isAdministrator()) {
            return forbidden();
        }
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            return noSpace(spaceKey);
        }
        return Response.ok(documentActivityUpgradeService.getSpaceUpgrade(space)).build();
    }

    @POST
    @javax.ws.rs.Path("/{spaceKey}")
    public Response startSpaceUpgrade(@PathParam("spaceKey") String spaceKey) {
        if (!isAdministrator()) {
            return forbidden();
        }
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            return noSpace(spaceKey);
        }
        Map<String, Object> started = new LinkedHashMap<>();
        // The answer returns as soon as the task is submitted. Progress and outcome are read later
        // from the space's upgrade record through GET /{spaceKey}; SpaceUpgradeTask updates that
        // record when it begins and when it ends.
        started.put("taskId", spaceUpgradeLauncher.startUpgrade(space).toString());
        return Response.ok(started).build();
    }

    @GET
    @javax.ws.rs.Path("/{spaceKey}/support")
    @Produces("application/zip")
    @ReadOnlyAccessAllowed
    public Response getSupportFile(@PathParam("spaceKey") String spaceKey) {
        if (!isAdministrator()) {
            return forbidden();
        }
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            return noSpace(spaceKey);
        }
        try {
            Path zip = documentActivityUpgradeService.getSupportFile(space);
            // The file on disk is sent as the body, and the Content-Disposition header makes
            // browsers save it under the zip's own file name rather than display it.
            return Response.ok(zip.toFile(), "application/zip")
                    .header("Content-Disposition", "attachment; filename=\"" + zip.getFileName() + "\"").build();
        } catch (IOException e) {
            // A failure to build the zip is logged with its trace and answered as 500 with a plain
            // text message, overriding the application/zip type declared on the method.
            log.error("The upgrade support file of space " + spaceKey + " could not be made", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN)
                    .entity("The support file could not be made").build();
        }
    }

    private boolean isAdministrator() {
        // Global administration means ADMINISTER on the application target, for the user bound to
        // the request thread.
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    private static Response forbidden() {
        // Errors are plain text, not JSON, so the type is set explicitly over the class-level JSON
        // default.
        return Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN).entity("Only administrators may see or run the upgrade").build();
    }

    private static Response noSpace(String spaceKey) {
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN).entity("No space " + spaceKey).build();
    }
}
