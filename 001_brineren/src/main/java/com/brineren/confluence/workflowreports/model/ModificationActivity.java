/*
 * Turns one page version-history summary into an activity record: the constructor passes the last
 * modifier name and modification date to the Activity base, marks version 1 as a creation, and
 * keeps the version, version comment and contributor list. Contributors are reported as user
 * names, with a localized anonymous label for null entries, and the only attribute exposed is the
 * version number as a string under the key "version".
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.model.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModificationActivity extends Activity
{
  boolean creation;
  int version;
  List<ConfluenceUser> contributors;

  public ModificationActivity(VersionHistorySummary summary, List<ConfluenceUser> contributors)
  {
    super(summary.getLastModifierName(), summary.getLastModificationDate());
    // Only a summary with version 1 counts as a creation, so version 3 gives false.
    this.creation=(summary.getVersion()==1);
    this.version=summary.getVersion();
    this.contributors=contributors;
    this.setComment(summary.getVersionComment());
  }

  public boolean isCreation()
  {
    return creation;
  }

  public int getVersion()
  {
    return version;
  }

  public List<ConfluenceUser> getContributors()
  {
    return contributors;
  }

  public List<String> getContributorsUsernames()
  {
    List<String> contributorsNames = new ArrayList<>();
    // A null contributor list yields an empty name list instead of an exception.
    if (this.contributors != null) {
      for (ConfluenceUser confluenceUser : this.contributors) {
        if (confluenceUser == null) {
          contributorsNames.add(ComalaI18nBean.getComalaI18nBean().getText("com.brineren.activity.report.csvexport.anonymous"));
        } else {
          contributorsNames.add(confluenceUser.getName());
        }
      }
    }
    return contributorsNames;
  }

  @Override
  public Map<String, String> getAttributes()
  {
    Map<String, String> map = new HashMap<>();
    map.put("version", ""+version);

    return map;
  }

  @Override
  public String getActivityKey()
  {
    return "modification";
  }


  @Override
  public String getActivityId()
  {
    return "";
  }

}
