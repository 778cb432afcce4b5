// Stand-in for Confluence's REST API content property service: JSON content properties kept in memory per content
// id and key, each with its version. Creating or deleting one needs edit permission on the page or blog post (or
// lifted permission checks) and no read-only mode; a new property needs a key not yet used and a JSON value.
package hoststub.content;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostContentPropertyService implements ContentPropertyService {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<Long, Map<String, JsonContentProperty>> properties = new ConcurrentHashMap<>();
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final AccessModeService accessModeService;

    public HostContentPropertyService(PageManager pageManager, PermissionManager permissionManager, AccessModeService accessModeService) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.accessModeService = accessModeService;
    }

    /**
     * The JSON content properties of the content, by key (for the host's own readers, e.g. search).
     */
    public Map<String, JsonContentProperty> getProperties(long contentId) {
        Map<String, JsonContentProperty> stored = properties.get(contentId);
        return stored == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored);
    }

    @Override
    public ContentPropertyFinder find() {
        return new ContentPropertyFinder() {
            private ContentId contentId;
            private String key;

            @Override
            public ContentPropertyFinder withContentId(ContentId id) {
                this.contentId = id;
                return this;
            }

            @Override
            public ContentPropertyFinder withPropertyKey(String propertyKey) {
                this.key = propertyKey;
                return this;
            }

            @Override
            public JsonContentProperty fetchOrNull() {
                // The property is returned without checking that the current user may view the
                // content, unlike Confluence, whose finder returns nothing for content the user
                // cannot view.
                return contentId == null || key == null ? null : getProperties(contentId.asLong()).get(key);
            }
        };
    }

    @Override
    public synchronized JsonContentProperty create(JsonContentProperty property) {
        ValidationResult result = validator().validateCreate(property);
        // In this stub a failed validation throws IllegalStateException, whereas Confluence throws
        // a ServiceException such as BadRequestException or PermissionException.
        if (result.isNotSuccessful()) {
            throw new IllegalStateException("cannot create the content property: " + result);
        }
        long contentId = property.getContent().getId().asLong();
        JsonContentProperty stored = JsonContentProperty.builder()
                .content(Content.builder().id(property.getContent().getId()).title(property.getContent().getTitle()).build())
                .key(property.getKey()).value(property.getValue()).version(Version.builder().number(1).build()).build();
        properties.computeIfAbsent(contentId, id -> new ConcurrentHashMap<>()).put(property.getKey(), stored);
        return stored;
    }

    @Override
    public synchronized void delete(JsonContentProperty property) {
        ValidationResult result = validator().validateDelete(property);
        if (result.isNotSuccessful()) {
            throw new IllegalStateException("cannot delete the content property: " + result);
        }
        properties.get(property.getContent().getId().asLong()).remove(property.getKey());
    }

    @Override
    public Validator validator() {
        return new Validator() {
            @Override
            public ValidationResult validateCreate(JsonContentProperty property) {
                List<ValidationError> errors = new ArrayList<>();
                ContentEntityObject entity = entityOf(property, errors);
                if (property.getKey() == null || property.getKey().trim().isEmpty()) {
                    errors.add(new ValidationError("the property has no key"));
                } else if (entity != null && getProperties(entity.getId()).containsKey(property.getKey())) {
                    errors.add(new ValidationError("the content already has a property " + property.getKey()));
                }
                if (property.getValue() == null || !isJson(property.getValue())) {
                    errors.add(new ValidationError("the value of " + property.getKey() + " is not JSON"));
                }
                return result(entity, errors);
            }

            @Override
            public ValidationResult validateDelete(JsonContentProperty property) {
                List<ValidationError> errors = new ArrayList<>();
                ContentEntityObject entity = entityOf(property, errors);
                if (entity != null && !getProperties(entity.getId()).containsKey(property.getKey())) {
                    errors.add(new ValidationError("the content has no property " + property.getKey()));
                }
                return result(entity, errors);
            }
        };
    }

    private ContentEntityObject entityOf(JsonContentProperty property, List<ValidationError> errors) {
        ContentEntityObject entity = property == null || property.getContent() == null || property.getContent().getId() == null
                ? null : pageManager.getById(property.getContent().getId().asLong());
        if (entity == null) {
            errors.add(new ValidationError("no content for the property"));
        }
        return entity;
    }

    private ValidationResult result(ContentEntityObject entity, List<ValidationError> errors) {
        boolean authorized = entity != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, entity);
        return new ValidationResult(authorized, !accessModeService.isReadOnlyAccessModeEnabled(), errors);
    }

    private static boolean isJson(JsonString value) {
        if (value.getValue() == null || value.getValue().trim().isEmpty()) {
            return false;
        }
        try {
            JSON.readTree(value.getValue());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
