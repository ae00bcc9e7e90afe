package com.teltezo.coinplix.models;

import android.widget.TextView;

/**
 * One balloon of a Pop the Balloons game: its question (a sum or a word), the answer of a sum,
 * whether it can be popped now (valid while it flies) and the view that shows it.
 */
public class Balloon {

    private String question;
    private int answer;
    private boolean valid;
    private TextView textView;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
