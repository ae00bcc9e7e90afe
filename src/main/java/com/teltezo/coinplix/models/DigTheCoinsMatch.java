package com.teltezo.coinplix.models;

import java.util.Map;

/**
 * A hosted match node (digTheCoinsMatch2 / popTheBalloonsMatch2 / popTheBalloonsMatchWords2
 * under the host's id), written with setValue and stored by its getters. createDate is the
 * server timestamp placeholder (ServerValue.TIMESTAMP), stored as the write time in ms; opponent
 * is "0" while the match is open, then the joiner's id.
 */
public class DigTheCoinsMatch {

    private Map<String, String> createDate;
    private String opponent;

    public DigTheCoinsMatch() {
    }

    public Map<String, String> getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Map<String, String> createDate) {
        this.createDate = createDate;
    }

    public String getOpponent() {
        return opponent;
    }

    public void setOpponent(String opponent) {
        this.opponent = opponent;
    }
}
