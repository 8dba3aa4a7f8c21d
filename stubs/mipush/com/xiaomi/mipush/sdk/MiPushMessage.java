// Stand-in for the push SDK: a message pushed to the app.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {

    private final String messageId, title, content, description, alias, topic, userAccount;
    private final HashMap<String, String> extra;

    public MiPushMessage(String messageId, String title, String content, String description,
                         String alias, String topic, String userAccount, Map<String, String> extra) {
        this.messageId = messageId;
        this.title = title;
        this.content = content;
        this.description = description;
        this.alias = alias;
        this.topic = topic;
        this.userAccount = userAccount;
        this.extra = extra == null ? new HashMap<>() : new HashMap<>(extra);
    }

    public String getMessageId() { return messageId; }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public String getDescription() { return description; }

    public String getAlias() { return alias; }

    public String getTopic() { return topic; }

    public String getUserAccount() { return userAccount; }

    public Map<String, String> getExtra() { return extra; }
}
