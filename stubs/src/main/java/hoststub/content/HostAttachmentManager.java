// Stand-in for Confluence's attachment manager: attachments kept in memory per content id; adding an attachment
// whose file name is already there makes it the new latest version. The files' data is kept per attachment id and
// version.
package hoststub.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HostAttachmentManager implements AttachmentManager {
    private final Map<Long, List<Attachment>> latestByContent = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(900000);
    private final Map<String, byte[]> data = new ConcurrentHashMap<>();

    @Override
    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        if (content == null) {
            return new ArrayList<>();
        }
        List<Attachment> attachments = latestByContent.get(content.getLatestVersion().getId());
        if (attachments == null) {
            return new ArrayList<>();
        }
        synchronized (attachments) {
            return new ArrayList<>(attachments);
        }
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return getLatestVersionsOfAttachments(content).stream()
                .filter(attachment -> attachment.getFileName() != null && attachment.getFileName().equals(fileName))
                .findFirst().orElse(null);
    }

    @Override
    public Attachment getAttachment(long id) {
        for (List<Attachment> attachments : latestByContent.values()) {
            synchronized (attachments) {
                for (Attachment attachment : attachments) {
                    if (attachment.getId() == id) {
                        return attachment;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream fileData) throws IOException {
        byte[] bytes = fileData.readAllBytes();
        Attachment saved = addAttachment(attachment.getContainer(), attachment);
        data.put(saved.getId() + ":" + saved.getVersion(), bytes);
    }

    /** the data of that version of the attachment, or null */
    public InputStream getAttachmentData(Attachment attachment) {
        byte[] bytes = data.get(attachment.getId() + ":" + attachment.getVersion());
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * Attaches the attachment to the content: a new title gets a new id at version 1; a title already attached
     * replaces that attachment as its next version, keeping its id.
     */
    public Attachment addAttachment(ContentEntityObject content, Attachment attachment) {
        List<Attachment> attachments = latestByContent.computeIfAbsent(content.getLatestVersion().getId(), id -> new ArrayList<>());
        attachment.setContainer(content.getLatestVersion());
        synchronized (attachments) {
            for (int i = 0; i < attachments.size(); i++) {
                Attachment existing = attachments.get(i);
                if (existing.getTitle() != null && existing.getTitle().equals(attachment.getTitle())) {
                    attachment.setId(existing.getId());
                    attachment.setVersion(existing.getVersion() + 1);
                    attachments.set(i, attachment);
                    content.getLatestVersion().setAttachments(new ArrayList<>(attachments));
                    return attachment;
                }
            }
            attachment.setId(nextId.incrementAndGet());
            attachment.setVersion(1);
            attachments.add(attachment);
            content.getLatestVersion().setAttachments(new ArrayList<>(attachments));
            return attachment;
        }
    }
}
