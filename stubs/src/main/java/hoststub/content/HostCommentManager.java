// Stand-in for Confluence's comment manager: the comments of each page or blog post, in memory, in the order they
// were added, by the user signed in at the time.
package hoststub.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostCommentManager implements CommentManager {
    private final Map<Long, List<Comment>> commentsByContent = new ConcurrentHashMap<>();

    @Override
    public Comment addCommentToObject(ContentEntityObject content, Comment parent, String body) {
        Comment comment = new Comment(content, parent, body, AuthenticatedUserThreadLocal.get());
        commentsByContent.computeIfAbsent(content.getId(), id -> new CopyOnWriteArrayList<>()).add(comment);
        content.getComments().add(comment);
        return comment;
    }

    /** the comments on the content, oldest first */
    public List<Comment> getComments(ContentEntityObject content) {
        return new ArrayList<>(commentsByContent.getOrDefault(content.getId(), List.of()));
    }
}
