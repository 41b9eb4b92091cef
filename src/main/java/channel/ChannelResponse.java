package channel;

/** The answer to a channel request, made for that request. */
public final class ChannelResponse {
    public final ChannelRequest request;

    public ChannelResponse(ChannelRequest request) {
        this.request = request;
    }
}
