package com.selsafen.sip.media.iqdialer.ui.contacts;

/**
 * One row of the contacts list: a letter header (number null) or a contact.
 */
public final class ContactItem {
    public String name;
    public String number;
    public boolean isHeader;

    public ContactItem(String name, String number, boolean isHeader) {
        this.name = name;
        this.number = number;
        this.isHeader = isHeader;
    }
}
