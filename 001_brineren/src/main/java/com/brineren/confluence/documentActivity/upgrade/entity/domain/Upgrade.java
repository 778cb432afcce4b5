/*
 * Bundles the per-space upgrade entries with upgrade metadata and a read-only flag, built through
 * one three-argument constructor.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import java.util.List;

import lombok.Data;

@Data
public class Upgrade {
    private List<SpaceUpgrade> spaceUpgrades;
    private UpgradeMetadata upgradeMetadata;
    private boolean readOnlyMode;

    public Upgrade(final List<SpaceUpgrade> spaceUpgrades, final UpgradeMetadata upgradeMetadata, final boolean readOnlyMode){
        this.spaceUpgrades = spaceUpgrades;
        this.upgradeMetadata = upgradeMetadata;
        this.readOnlyMode = readOnlyMode;
    }
}
