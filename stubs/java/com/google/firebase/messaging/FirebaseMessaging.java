/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (a push service, not rebuilt here): it
 * keeps the set of topics subscribed, by topic name (a "/topics/" prefix is dropped, as FCM does).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /** Stand-in only: the topics subscribed now, for a check. */
    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(name(topic));
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(name(topic));
        return Tasks.forResult(null);
    }

    private static String name(String topic) {
        return topic.startsWith("/topics/") ? topic.substring(8) : topic;
    }
}
