package com.teltezo.coinplix.models;

/**
 * A player's entry under popTheBalloonsMatchPlayers(Words)/<userId>, stored by its getters:
 * score, firstSolved (ms from the start to the first right answer) and reversedScoreTime.
 */
public class PopTheBalloonsPlayers {

    private int score;
    private long firstSolved;
    private long reversedScoreTime;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public long getFirstSolved() {
        return firstSolved;
    }

    public void setFirstSolved(long firstSolved) {
        this.firstSolved = firstSolved;
    }

    public long getReversedScoreTime() {
        return reversedScoreTime;
    }

    public void setReversedScoreTime(long reversedScoreTime) {
        this.reversedScoreTime = reversedScoreTime;
    }
}
