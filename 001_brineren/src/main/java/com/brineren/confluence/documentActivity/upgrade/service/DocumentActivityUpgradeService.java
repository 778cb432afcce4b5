/*
 * Declares the operations for building a document-activity upgrade report, reading and saving each
 * space's upgrade task, packaging a space's upgrade data as a zip, and setting, reading and
 * clearing a per-page upgrade-pending flag.
 */
package com.brineren.confluence.documentActivity.upgrade.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;

import java.io.IOException;
import java.nio.file.Path;

public interface DocumentActivityUpgradeService {

    Upgrade getUpgradeData();

    UpgradeTask getSpaceUpgrade(Space space);

    void saveSpaceUpgrade(Space space, UpgradeTask upgradeTask);

    Path getSupportFile(Space space) throws IOException;

    boolean isSpaceStatusUpgradeSuccess(AbstractPage page);

    void markPageAsUpgradePending(AbstractPage page);

    boolean isPageUpgradePending(AbstractPage page);

    /**
     * Meant to combine the space-level success check with the page's own pending flag.
     */
    boolean hasAlreadyBeenUpgraded(AbstractPage page);

    void removePageUpgradePendingFlag(AbstractPage page);
}
