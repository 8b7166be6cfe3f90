/*
 * Turns a question and answer pair into a Bundle with three string entries and passes it to the
 * subclass's event(Bundle). The combined "question_and_answer" value joins both names with an
 * underscore, for example DO_YOU_LIKE_POSITIVE.
 */
package org.ixsaro.jandroid.dialogs.recommendation;

import android.os.Bundle;

public abstract class AbstractEventHandler implements EventHandler {

    @Override
    public void event(RecommendationDialog.Question question, Answer answer) {
        final Bundle bundle = new Bundle();
        bundle.putString("question", question.name());
        final String answ;
        // A click that maps to no button arrives as null and is recorded as "NONE".
        if (answer == null) {
            answ = "NONE";
        } else {
            answ = answer.name();
        }
        bundle.putString("answer", answ);
        bundle.putString("question_and_answer", question.name() + "_" + answ);
        event(bundle);
    }

    protected abstract void event(Bundle params);
}
