/*
 * Stand-in for the MiPush SDK's MiPushMessage (see MiPushClient): a message's content.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;

    MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
