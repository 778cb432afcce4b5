// Stand-in for Confluence's page manager: pages and blog posts in memory with their historical versions. Creating,
// editing, removing and moving a page publish PageCreateEvent, PageUpdateEvent, PageRemoveEvent and PageMoveEvent.
package hoststub.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HostPageManager implements PageManager {
    private final Map<Long, ContentEntityObject> contents = new LinkedHashMap<>();
    private final EventPublisher eventPublisher;
    private long lastId;

    public HostPageManager(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        hoststub.db.HostContentRows.clear();
    }

    /**
     * Creates version 1 of a page (under parent, when given) and publishes PageCreateEvent.
     */
    public Page createPage(Space space, String title, String body, Page parent, ConfluenceUser creator) {
        Page page = new Page();
        synchronized (this) {
            checkTitleFree(space, title);
            page.setSpace(space);
            page.setTitle(title);
            page.setBodyAsString(body);
            page.setCreator(creator);
            page.setLastModifier(creator);
            page.setCreationDate(new Date());
            page.setLastModificationDate(page.getCreationDate());
            if (parent != null) {
                parent.addChild(page);
            } else if (space.getHomePage() == null) {
                space.setHomePage(page);
            }
            add(page);
        }
        eventPublisher.publish(new PageCreateEvent(this, page));
        return page;
    }

    /**
     * Saves a new version of the page, keeps the version before as a historical version and publishes
     * PageUpdateEvent.
     */
    public Page updatePage(Page page, String title, String body, ConfluenceUser modifier) {
        Page original;
        synchronized (this) {
            if (!page.isLatestVersion()) {
                throw new IllegalArgumentException(page + " is a historical version");
            }
            if (!page.getTitle().equalsIgnoreCase(title)) {
                checkTitleFree(page.getSpace(), title);
            }
            original = (Page) page.clone();
            original.setOriginalVersion(page);
            add(original);
            page.setTitle(title);
            page.setBodyAsString(body);
            page.setVersion(page.getVersion() + 1);
            page.setLastModifier(modifier);
            page.setLastModificationDate(new Date());
            hoststub.db.HostContentRows.saveContent(page);
        }
        eventPublisher.publish(new PageUpdateEvent(this, page, original, false, PageUpdateTrigger.EDIT_PAGE));
        return page;
    }

    /**
     * Removes the page or blog post with its historical versions (the host has no trash) and publishes PageRemoveEvent
     * or BlogPostRemoveEvent.
     */
    public void removePage(AbstractPage page) {
        AbstractPage latest = page.getLatestVersion();
        synchronized (this) {
            List<ContentEntityObject> versions = contents.values().stream()
                    .filter(content -> content.getLatestVersion() == latest).collect(Collectors.toList());
            for (ContentEntityObject version : versions) {
                contents.remove(version.getId());
                hoststub.db.HostContentRows.removeContent(version);
            }
            if (latest.getSpace() != null && latest.getSpace().getHomePage() == latest) {
                latest.getSpace().setHomePage(null);
            }
        }
        if (latest instanceof Page) {
            eventPublisher.publish(new com.atlassian.confluence.event.events.content.page.PageRemoveEvent(this, (Page) latest));
        } else if (latest instanceof BlogPost) {
            eventPublisher.publish(new com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent(this, (BlogPost) latest));
        }
    }

    /**
     * Removes a historical version of a page or blog post.
     */
    public synchronized void removeHistoricalVersion(AbstractPage version) {
        if (version.isLatestVersion()) {
            throw new IllegalArgumentException(version + " is the current version");
        }
        contents.remove(version.getId());
        hoststub.db.HostContentRows.removeContent(version);
    }

    /**
     * Moves the page or blog post, with its historical versions, to another space and publishes PageMoveEvent or
     * BlogPostMovedEvent.
     */
    public void movePage(AbstractPage page, Space space) {
        AbstractPage latest = page.getLatestVersion();
        Space oldSpace = latest.getSpace();
        synchronized (this) {
            checkTitleFree(space, latest.getTitle());
            for (ContentEntityObject version : contents.values()) {
                if (version.getLatestVersion() == latest) {
                    ((AbstractPage) version).setSpace(space);
                    hoststub.db.HostContentRows.saveContent(version);
                }
            }
        }
        if (latest instanceof Page) {
            eventPublisher.publish(new com.atlassian.confluence.event.events.content.page.PageMoveEvent(this, (Page) latest, oldSpace));
        } else if (latest instanceof BlogPost) {
            eventPublisher.publish(new com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent(this, (BlogPost) latest, oldSpace));
        }
    }

    private void checkTitleFree(Space space, String title) {
        if (getPage(space.getKey(), title) != null) {
            throw new IllegalArgumentException("a page titled '" + title + "' exists in space " + space.getKey());
        }
    }

    private void add(ContentEntityObject content) {
        content.setId(++lastId);
        contents.put(content.getId(), content);
        hoststub.db.HostContentRows.saveContent(content);
    }

    @Override
    public synchronized ContentEntityObject getById(long id) {
        return contents.get(id);
    }

    @Override
    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject content = getById(id);
        return content instanceof AbstractPage ? (AbstractPage) content : null;
    }

    @Override
    public Page getPage(long id) {
        ContentEntityObject content = getById(id);
        return content instanceof Page ? (Page) content : null;
    }

    @Override
    public synchronized Page getPage(String spaceKey, String title) {
        return latestInSpace(Page.class, spaceKey).stream()
                .filter(page -> page.getTitle().equalsIgnoreCase(title))
                .findFirst().orElse(null);
    }

    /** every page is current: the host has no trash */
    @Override
    public synchronized List<Page> getPages(Space space, boolean currentOnly) {
        // The currentOnly flag is not read, so true and false give the same list, whereas in
        // Confluence false would also take in pages that are not current.
        return latestInSpace(Page.class, space.getKey());
    }

    /** every blog post is current: the host has no trash */
    @Override
    public synchronized List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return latestInSpace(BlogPost.class, space.getKey());
    }

    private <T extends AbstractPage> List<T> latestInSpace(Class<T> type, String spaceKey) {
        return contents.values().stream()
                .filter(content -> type.isInstance(content) && content.isLatestVersion())
                .map(type::cast)
                .filter(page -> page.getSpaceKey().equals(spaceKey))
                .collect(Collectors.toList());
    }

    @Override
    public AbstractPage getPageByVersion(AbstractPage page, int version) {
        return (AbstractPage) getOtherVersion(page, version);
    }

    @Override
    public synchronized ContentEntityObject getOtherVersion(ContentEntityObject content, int version) {
        ContentEntityObject latest = content.getLatestVersion();
        if (latest.getVersion() == version) {
            return latest;
        }
        return contents.values().stream()
                .filter(other -> other.getLatestVersion() == latest && other.getVersion() == version)
                .findFirst().orElse(null);
    }

    /** the current version and the historical versions kept, newest first (the host keeps no version comments) */
    @Override
    public synchronized List<com.atlassian.confluence.core.VersionHistorySummary> getVersionHistorySummaries(ContentEntityObject content) {
        ContentEntityObject latest = content.getLatestVersion();
        return contents.values().stream()
                .filter(other -> other.getLatestVersion() == latest)
                .sorted((a, b) -> Integer.compare(b.getVersion(), a.getVersion()))
                .map(version -> new com.atlassian.confluence.core.VersionHistorySummary(version.getId(), version.getVersion(),
                        version.getLastModifier(), version.getLastModificationDate(), null))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the content as it is, without a new version (content without an id gets one). Unless the save context
     * says otherwise, the current user becomes its last modifier and PageUpdateEvent or BlogPostUpdateEvent (with no
     * original version) is published.
     */
    @Override
    public void saveContentEntity(ContentEntityObject content, com.atlassian.confluence.core.SaveContext saveContext) {
        synchronized (this) {
            if (content.getId() == 0) {
                add(content);
            } else {
                contents.put(content.getId(), content);
                hoststub.db.HostContentRows.saveContent(content);
            }
            if (saveContext.isUpdateLastModifier()) {
                content.setLastModifier(com.atlassian.confluence.user.AuthenticatedUserThreadLocal.get());
                content.setLastModificationDate(new Date());
            }
        }
        if (saveContext.isSuppressEvents()) {
            return;
        }
        if (content instanceof Page) {
            eventPublisher.publish(new PageUpdateEvent(this, (Page) content, null, saveContext.isSuppressNotifications(),
                    PageUpdateTrigger.UNKNOWN));
        } else if (content instanceof BlogPost) {
            eventPublisher.publish(new com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent(
                    this, (BlogPost) content, null));
        }
    }
}
