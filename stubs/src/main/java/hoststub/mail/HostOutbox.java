// The host's outbox: mail the host's mail server sends is kept here, in order, and printed to the log; nothing
// goes out to the network.
package hoststub.mail;

import com.atlassian.mail.Email;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class HostOutbox {
    private static final Logger log = LoggerFactory.getLogger(HostOutbox.class);

    private final List<Email> messages = new ArrayList<>();

    public synchronized void deliver(Email email) {
        messages.add(email);
        log.info("mail to {} from {} <{}>: {} ({})\n{}", email.getTo(), email.getFromName(), email.getFrom(), email.getSubject(),
                email.getMimeType(), email.getBody());
    }

    /** the messages delivered so far, oldest first */
    public synchronized List<Email> getMessages() {
        return new ArrayList<>(messages);
    }

    /** the messages delivered so far to that address */
    public synchronized List<Email> getMessagesTo(String address) {
        return messages.stream().filter(email -> address.equals(email.getTo())).toList();
    }
}
