package channel;

/** A call that came over a channel: the method and its arguments. */
public final class ChannelRequest {
    public final String method;
    public final Object arguments;

    public ChannelRequest(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
