/*
 * Builds notification values that pair a transfer Type and State with a Priority and a display
 * sentence. A static table is filled once, when the class loads, with a default text for every
 * Type and State pair, and some pairs are then overwritten with fuller sentences. Each constructor
 * reads its sentence from that table. toString and toJsonString render the fields as text,
 * compareTo orders messages by priority alone, and equals and hashCode compare every instance
 * field by reflection.
 */
package com.amazon.adrive.client.message;

import java.util.EnumMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is a class describe all message.
 * 
 * @see Type
 * @see State
 */
public class Message implements Comparable<Message> {

    /**
     * The type of the message.
     * 
     * 
     */
    public enum Type {
        TIME_OUT("TimeOut"),
        UPLOAD("upload"), 
        DOWNLOAD("download"), 
        TRANSFER("Transfer"),
        WINDOW("Window");

        private Type(String text) {
            // Upper-cases only the first character, so "upload" becomes "Upload" while "TimeOut"
            // and "Window" stay as given.
            this.text = Character.toUpperCase(text.charAt(0))+text.substring(1);
        }

        public String getText() {
            return this.text;
        }
        /**
         * Matches the stored text ignoring case, so "UPLOAD" or "upload" both give UPLOAD, but
         * "TIME_OUT" gives null because the text is "TimeOut"; a null or unmatched input also
         * gives null.
         */
        public static Type fromString(String text) {
            if (text != null) {
                for (Type b : Type.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }
        private String text;
    }

    /**
     * The state of message
     * 
     * 
     */
    public enum State {
        SCHEDULED("Scheduled"), 
        PAUSED("Paused"),
        RESUMED("Resumed"), 
        COMPLETED("Completed"),
        CANCELLED("Cancelled"), 
        ERRORED("Errored"),
        OUT_OF_QUOTA("OutOfQuota"),
        OUT_OF_DISKSPACE("OutOfDiskSpace"),
        NORMAL("Normal"),
        POPUP("Popup");

        private State(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
        /**
         * Case-insensitive match on the display text, e.g. "outofquota" returns OUT_OF_QUOTA; null
         * or unknown text returns null.
         */
        public static State fromString(String text) {
            if (text != null) {
                for (State b : State.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }
        private String text;
    }

    public enum Priority {MIN, NORM, MAX};
    /**
     * Public and not final, unlike the other fields; the reflection-based hashCode includes it, so
     * reassigning it changes the hash.
     */
    public Priority priority = Priority.NORM;

    /**
     * Construct a message object.
     * 
     * @param priority the priority of the message
     * @param type the type of the message
     * @param state the state of this message
     */
    public Message(final Priority priority, final Type type, final State state) {
        this.priority = priority;
        this.type = type;
        this.state = state;
        // The static table holds an entry for every Type and State pair, so any non-null pair
        // finds a sentence. A null type makes EnumMap.get return null and the chained get throws
        // NullPointerException; a null state leaves message null.
        message = messageMap.get(type).get(state);
    }


    /**
     * Construct a message.
     * 
     * @param type the type of the message.
     * @param state the state of this message.
     */
    public Message(final Type type, final State state) {
        this(Priority.NORM, type, state);
    }
    public final Type type;
    public final State state;
    public final String message;

    /**
     * A string description about this message.
     * 
     * @return a string description about this message.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("type=" + type.getText() + " ");
        sb.append("priority=" + priority + " ");
        sb.append("state=" + state.getText());

        return sb.toString();
    }

    /**
     * A JSON description about this message.
     * 
     * @return a JSON description about this message.
     */
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{ ");
        sb.append("\"type\" : ");
        sb.append("\"" + type.getText() + "\"");
        sb.append(", ");
        sb.append("\"state\" : ");
        sb.append("\"" + state.getText() + "\"");
        // The sentence is inserted as-is; for UPLOAD and SCHEDULED this yields "message" : "Cloud
        // Drive started uploading your files".
        sb.append(", \"message\" : \""+ message + "\"");
        sb.append(" }");

        return sb.toString();
    }


    /**
     * {@inheritDoc}
     * 
     * This method only compare priority and ignore other data.
     */
    @Override
    public int compareTo(Message msg) {
        // Enum order is MIN < NORM < MAX, so a NORM message compared with a MIN one is positive;
        // two messages of equal priority but different type compare as 0 while equals reports them
        // different.
        return priority.compareTo(msg.priority);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }


    /**
     * Define a message description of large table.
     *
     */
    static final EnumMap<Type, EnumMap<State, String> > messageMap = new EnumMap<Type, EnumMap<State, String> >(Type.class); 
    static {
        // Fills defaults first, e.g. TIME_OUT with NORMAL becomes "TimeOut Normal"; the puts below
        // must come after this loop because put replaces these defaults.
        for (Type type: Type.values()) {
            messageMap.put(type, new EnumMap<State, String>(State.class));
            for(State state: State.values()) {
                messageMap.get(type).put(state, type.getText() + " " + state.getText());
            }
        }
        // Overrides replace only the listed pairs; every other pair, such as TRANSFER with
        // SCHEDULED, keeps its default text "Transfer Scheduled".
        messageMap.get(Type.UPLOAD).put(State.SCHEDULED, "Cloud Drive started uploading your files");
        messageMap.get(Type.UPLOAD).put(State.COMPLETED, "Cloud Drive completed uploading your files");
        messageMap.get(Type.UPLOAD).put(State.RESUMED, "Cloud Drive resumed uploading your files");
        messageMap.get(Type.UPLOAD).put(State.PAUSED, "Paused uploading files to Cloud Drive");
        messageMap.get(Type.UPLOAD).put(State.CANCELLED, "Cancelled uploading files to Cloud Drive");
        messageMap.get(Type.UPLOAD).put(State.OUT_OF_QUOTA, "Your Cloud Drive is full");
        messageMap.get(Type.DOWNLOAD).put(State.SCHEDULED, "Cloud Drive started downloading your files");
        messageMap.get(Type.DOWNLOAD).put(State.COMPLETED, "Cloud Drive completed downloading your files");
        messageMap.get(Type.DOWNLOAD).put(State.RESUMED, "Cloud Drive resumed downloading your files");
        messageMap.get(Type.DOWNLOAD).put(State.PAUSED, "Paused downloading files from Cloud Drive");
        messageMap.get(Type.DOWNLOAD).put(State.CANCELLED, "Cancelled downloading files from Cloud Drive");
        messageMap.get(Type.TRANSFER).put(State.RESUMED, "Resumed Cloud Drive file transfer");
        messageMap.get(Type.TRANSFER).put(State.PAUSED, "Paused Cloud Drive file tranfer");
        messageMap.get(Type.TRANSFER).put(State.CANCELLED, "Cancelled Cloud Drive file transfer");
        
        // ERRORED is overridden for UPLOAD and DOWNLOAD only; TRANSFER with ERRORED stays
        // "Transfer Errored".
        messageMap.get(Type.UPLOAD).put(State.ERRORED, "Cloud Drive finished uploading with errors");
        messageMap.get(Type.DOWNLOAD).put(State.ERRORED, "Cloud Drive finished downloading with errors");
    }
}
