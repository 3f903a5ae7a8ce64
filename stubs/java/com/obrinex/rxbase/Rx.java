/*
 * Stand-in: a small working replacement for the maker's Rx topic bus, which can't be had here.
 * publish hands the data at once to the topic's current subscribers.
 */
package com.obrinex.rxbase;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Rx {

    private static final Map<String, Subject<Object>> topics = new ConcurrentHashMap<>();

    private Rx() {}

    private static Subject<Object> topic(String name) {
        return topics.computeIfAbsent(name, n -> PublishSubject.create().toSerialized());
    }

    /**
     * @param sender the name of whoever publishes, for the reader of the code; it is not handed on.
     */
    public static void publish(String topic, String sender, Object data) {
        topic(topic).onNext(data);
    }

    @SuppressWarnings("unchecked")
    public static Observable<Map<String, Object>> subscribe(String topic) {
        return subscribe(topic, Map.class).map(map -> (Map<String, Object>) map);
    }

    public static <T> Observable<T> subscribe(String topic, Class<T> type) {
        return topic(topic).ofType(type);
    }
}
