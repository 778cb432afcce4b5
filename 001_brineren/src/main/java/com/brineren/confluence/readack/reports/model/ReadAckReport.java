package com.brineren.confluence.readack.reports.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages whose reading a user is asked to confirm.
 */
public class ReadAckReport {

    private final List<Entry> entries = new ArrayList<>();

    public List<Entry> getEntries() {
        return entries;
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    /**
     * One page: its title, space and link, when the confirmation was asked, its due date (null
     * when none) and the page's read confirmation status.
     */
    public static class Entry {
        private final long pageId;
        private final String title;
        private final String spaceKey;
        private final String url;
        private final Long requested;
        private final Long dueDate;
        private final String status;

        public Entry(long pageId, String title, String spaceKey, String url, Long requested, Long dueDate, String status) {
            this.pageId = pageId;
            this.title = title;
            this.spaceKey = spaceKey;
            this.url = url;
            this.requested = requested;
            this.dueDate = dueDate;
            this.status = status;
        }

        public long getPageId() {
            return pageId;
        }

        public String getTitle() {
            return title;
        }

        public String getSpaceKey() {
            return spaceKey;
        }

        public String getUrl() {
            return url;
        }

        public Long getRequested() {
            return requested;
        }

        public Long getDueDate() {
            return dueDate;
        }

        public String getStatus() {
            return status;
        }
    }
}
