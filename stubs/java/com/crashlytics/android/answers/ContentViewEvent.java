// Stand-in for Answers' ContentViewEvent (not served).
package com.crashlytics.android.answers;

/**
 * Values are dropped, unlike Answers, which records them.
 */
public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {

    public ContentViewEvent putContentName(String name) {
        return this;
    }

    public ContentViewEvent putContentType(String type) {
        return this;
    }

    public ContentViewEvent putContentId(String id) {
        return this;
    }
}
