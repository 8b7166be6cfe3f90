/*
 * Callback contract through which the recommendation dialog reports each button press.
 */
package org.ixsaro.jandroid.dialogs.recommendation;

public interface EventHandler {
    void event(RecommendationDialog.Question question, Answer answer);

    enum Answer {NEUTRAL, NEGATIVE, POSITIVE}
}
