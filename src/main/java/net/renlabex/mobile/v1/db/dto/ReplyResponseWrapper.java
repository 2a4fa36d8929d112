package net.renlabex.mobile.v1.db.dto;

/**
 * The result of sending a reply: the reply the API returned, or else the API's response.
 */
public class ReplyResponseWrapper {

    private Reply reply;

    private ServiceResponse response;

    public ReplyResponseWrapper() {
    }

    public Reply getReply() {
        return reply;
    }

    public void setReply(Reply reply) {
        this.reply = reply;
    }

    public ServiceResponse getResponse() {
        return response;
    }

    public void setResponse(ServiceResponse response) {
        this.response = response;
    }
}
