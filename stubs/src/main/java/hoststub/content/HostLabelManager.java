// Stand-in for Confluence's label manager: a label exists once it has been added somewhere; the labels of a piece
// of content are kept on it (a space's on its space description). Adding and removing one publish LabelAddEvent and
// LabelRemoveEvent.
package hoststub.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostLabelManager implements LabelManager {
    private final Map<String, Label> labels = new ConcurrentHashMap<>();
    private final EventPublisher eventPublisher;
    private final SpaceManager spaceManager;

    public HostLabelManager(EventPublisher eventPublisher, SpaceManager spaceManager) {
        this.eventPublisher = eventPublisher;
        this.spaceManager = spaceManager;
    }

    @Override
    public List<Space> getSpacesWithLabel(Label label) {
        List<Space> spaces = new ArrayList<>();
        if (label != null) {
            for (Space space : spaceManager.getAllSpaces()) {
                if (space.getDescription().getLabels().contains(label)) {
                    spaces.add(space);
                }
            }
        }
        return spaces;
    }

    @Override
    public Label getLabel(String name) {
        return labels.get(name);
    }

    public void addLabel(ContentEntityObject content, Label label) {
        labels.putIfAbsent(label.getName(), label);
        synchronized (content) {
            if (content.getLabels().contains(label)) {
                return;
            }
            content.getLabels().add(label);
        }
        eventPublisher.publish(new LabelAddEvent(this, label, content));
    }

    @Override
    public void removeLabel(ContentEntityObject content, Label label) {
        synchronized (content) {
            if (!content.getLabels().remove(label)) {
                return;
            }
        }
        eventPublisher.publish(new LabelRemoveEvent(this, label, content));
    }

    /**
     * Makes the content's labels exactly the given names: adds the missing ones, removes the others.
     */
    public void setLabels(ContentEntityObject content, Collection<String> names) {
        for (Label label : new ArrayList<>(content.getLabels())) {
            if (!names.contains(label.getName())) {
                removeLabel(content, label);
            }
        }
        names.forEach(name -> addLabel(content, new Label(name)));
    }
}
