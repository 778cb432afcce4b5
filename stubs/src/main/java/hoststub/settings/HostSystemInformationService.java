// Stand-in for Confluence's system information service: the host's server id is made once when the host starts.
package hoststub.settings;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;

import java.util.Locale;
import java.util.UUID;

public class HostSystemInformationService implements SystemInformationService {
    private final ConfluenceInfo confluenceInfo;

    public HostSystemInformationService() {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
        confluenceInfo = new ConfluenceInfo(String.join("-", id.substring(0, 4), id.substring(4, 8), id.substring(8, 12), id.substring(12)));
    }

    @Override
    public ConfluenceInfo getConfluenceInfo() {
        return confluenceInfo;
    }
}
