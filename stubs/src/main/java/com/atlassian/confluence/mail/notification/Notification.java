// Stand-in for the host's Confluence API: a user's watch on a space's content, or a mail to send to them.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class Notification {
    private ContentEntityObject content;
    private boolean digest;
    private ConfluenceUser receiver;
    private Space space;
    private ContentTypeEnum type;
    private boolean network;

    public ContentEntityObject getContent() {
        return content;
    }

    public void setContent(ContentEntityObject content) {
        this.content = content;
    }

    /**
     * In this stub neither this flag nor network can be read back, while Confluence's Notification
     * gives them through isDigest and isNetwork.
     */
    public void setDigest(boolean digest) {
        this.digest = digest;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }

    public void setReceiver(ConfluenceUser receiver) {
        this.receiver = receiver;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public ContentTypeEnum getType() {
        return type;
    }

    public void setType(ContentTypeEnum type) {
        this.type = type;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }
}
