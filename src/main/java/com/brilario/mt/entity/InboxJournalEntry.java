/*
 * Persistent journal row for one status step of a document, with the icon, text colour, title and
 * description to show for it. Rows of one document share its documentId, which the class-level
 * index covers. The accessors only store and return fields.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

/**
 * One status step in the journal of a document. documentId holds the document's guid, as in
 * InboxEntry, and datetime is epoch milliseconds.
 */
@Entity
@Index(columns = "documentId", name = "inbox_journal_entry_idx1")
@KxmlMapping
public class InboxJournalEntry implements Serializable {

    /**
     * Primitive long, so it reads 0 until set; autoIncrement leaves the numbering to the
     * persistence layer.
     */
    @Id(autoIncrement = true)
    private long inboxJournalEntryId;

    /**
     * A plain long value rather than a many-to-one link; the index on this column serves lookups
     * of one document's journal.
     */
    private long documentId;
    private long datetime;

    /**
     * Boxed, so null means no icon is set, as distinct from 0.
     */
    private Integer icon;
    private String textColor;
    private String title;
    private String description;

    public long getInboxJournalEntryId() {
        return inboxJournalEntryId;
    }

    public void setInboxJournalEntryId(long inboxJournalEntryId) {
        this.inboxJournalEntryId = inboxJournalEntryId;
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
