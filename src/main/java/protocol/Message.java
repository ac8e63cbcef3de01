package protocol;

/** Envelope of everything pushed to the page: the data type and its payload, written by Gson. */
public final class Message {
    public final MessageType type;
    public final Object data;

    public Message(MessageType type, Object data) {
        this.type = type;
        this.data = data;
    }
}
