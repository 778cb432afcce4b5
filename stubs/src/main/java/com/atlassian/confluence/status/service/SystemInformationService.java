// Stand-in for Confluence's system information service: facts about the running installation.
package com.atlassian.confluence.status.service;

import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;

public interface SystemInformationService {
    ConfluenceInfo getConfluenceInfo();
}
