/*
 * REST endpoints under /cql that give autocomplete items for the plugin's CQL fields: workflow
 * state names and the has-workflow flag. Dependencies come either from the Spring-annotated
 * constructor or, in the @Inject no-argument constructor, from PluginContainerManager lookups.
 * Both endpoints place their items in suggestedResults when the query text is blank and in
 * searchResults otherwise.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.api.model.search.autocomplete.AutocompleteResult;
import com.atlassian.confluence.api.model.search.autocomplete.AutocompleteResultItem;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugins.rest.common.security.UnrestrictedAccess;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path( "/cql" )
@Produces( MediaType.APPLICATION_JSON )
public class CQLResources
{
    protected final ApprovalsSearchService approvalsSearchService;

    protected final LocaleManager localeManager;

    protected final I18NBeanFactory i18NBeanFactory;


    /**
     * Resolves all three services from the plugin container when the resource is created, so they
     * must already be registered at that point.
     */
    @Inject
    public CQLResources()
    {
        this.approvalsSearchService = PluginContainerManager.getComponent( ApprovalsSearchService.class );
        this.localeManager = PluginContainerManager.getComponent( LocaleManager.class );
        this.i18NBeanFactory = PluginContainerManager.getComponent( I18NBeanFactory.class );
    }


    @Autowired
    public CQLResources(
            ApprovalsSearchService approvalsSearchService,
            LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory )
    {
        this.approvalsSearchService = approvalsSearchService;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
    }


    @GET
    @UnrestrictedAccess
    @com.atlassian.annotations.security.UnrestrictedAccess
    @Path( "/workflowstate" )
    public Response stateSearchAssist( @QueryParam( "query" ) String query )
    {
        // anonymous users get no suggestions
        if ( AuthenticatedUserThreadLocal.get() == null )
        {
            // An empty suggestedResults list keeps the response shape the same as for a signed-in
            // user.
            return Response.ok( AutocompleteResult.builder().suggestedResults( new ArrayList<>() ).build() ).build();
        }

        // getSpaceStates is called with null. The returned list is sorted in place, so it has to
        // be modifiable.
        List<String> states = approvalsSearchService.getSpaceStates( null );

        Collections.sort( states );

        List<AutocompleteResultItem> resultItems = new ArrayList<>();

        for ( String state : states )
        {
            // A blank or null query keeps every state. Otherwise matching is a case-sensitive
            // substring test: "Rev" matches "In Review" but "rev" does not. Each item uses the
            // state name as both its text and its id.
            if ( !StringUtils.isNotBlank( query ) || state.contains( query ) )
            {
                AutocompleteResultItem item = AutocompleteResultItem.builder().text( state ).id( state ).build();
                resultItems.add( item );
            }
        }

        AutocompleteResult result;

        // The same blank test picks the result slot: the full list goes out as suggestions, and a
        // filtered list goes out as search results.
        if ( !StringUtils.isNotBlank( query ) )
        {
            result = AutocompleteResult.builder().suggestedResults( resultItems ).build();
        }
        else
        {
            result = AutocompleteResult.builder().searchResults( resultItems ).build();
        }

        return Response.ok( result ).build();
    }


    @GET
    @UnrestrictedAccess
    @com.atlassian.annotations.security.UnrestrictedAccess
    @Path( "/hasWorkflow" )
    public Response booleanAssist( @QueryParam( "query" ) String query )
    {
        // The label is localised for the locale that TimerUtils derives from the locale manager.
        I18NBean i18n = i18NBeanFactory.getI18NBean( TimerUtils.getLocale( localeManager ) );

        // A single item is offered, with id "true" and the localised yes label. The query text
        // never filters it; it only decides which result slot is used.
        List<AutocompleteResultItem> resultItems = Arrays.asList(
                AutocompleteResultItem.builder().text( i18n.getText( "cql.field.has-workflow.yes" ) ).id( "true" )
                        .build() );

        AutocompleteResult result = StringUtils.isNotBlank( query ) ?
                AutocompleteResult.builder().searchResults( resultItems ).build() :
                AutocompleteResult.builder().suggestedResults( resultItems ).build();

        return Response.ok( result ).build();
    }
}
