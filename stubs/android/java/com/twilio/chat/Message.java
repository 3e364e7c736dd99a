// Stand-in for Twilio Programmable Chat, which can't be had here (the service is not served).
// Written for this project; holds only what the app calls. Channels and messages live in memory
// in this process and callbacks arrive on the main looper.
package com.twilio.chat;

import java.util.Date;
import java.util.UUID;

public class Message {
    private final String sid = UUID.randomUUID().toString();
    private final long index;
    private final String author;
    private final String body;
    private final Date created = new Date();

    Message(long index, String author, String body) {
        this.index = index;
        this.author = author;
        this.body = body;
    }

    public static Options options() { return new Options(); }

    public String getSid() { return sid; }

    public long getMessageIndex() { return index; }

    public String getAuthor() { return author; }

    public String getMessageBody() { return body; }

    public Date getDateCreatedAsDate() { return new Date(created.getTime()); }

    /** Messages carry no attributes here: always an empty JSON object. */
    public String getAttributes() { return "{}"; }

    public static class Options {
        String body;

        Options() {}

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    public enum UpdateReason { BODY }
}
