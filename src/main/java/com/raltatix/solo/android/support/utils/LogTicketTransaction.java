/*
 * Holds the fields of a support ticket while it is filled in, through plain getters and setters.
 * reset puts every field back to its starting value: userEmail to "", the other text fields to
 * null and the categories to a new empty list.
 */
package com.raltatix.solo.android.support.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The support ticket being put together by LogTicketActivity, step by step.
 */
public class LogTicketTransaction {

    private String description;
    /**
     * Never null from the initialiser or reset; passing null to setTicketCategories throws, since
     * copying null into an ArrayList fails.
     */
    private List<Integer> ticketCategories = new ArrayList<>();
    private String userEmail = "";
    private String username;
    private String logsFilePath;

    public void reset() {
        description = null;
        // A new list rather than clear(), so a list handed out earlier by getTicketCategories
        // keeps its contents.
        ticketCategories = new ArrayList<>();
        userEmail = "";
        username = null;
        logsFilePath = null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Integer> getTicketCategories() {
        // The live list, so adding to it changes the ticket.
        return ticketCategories;
    }

    /**
     * Keeps a copy, so later changes to the caller's selection do not change the ticket.
     */
    public void setTicketCategories(List<Integer> ticketCategories) {
        this.ticketCategories = new ArrayList<>(ticketCategories);
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLogsFilePath() {
        return logsFilePath;
    }

    public void setLogsFilePath(String logsFilePath) {
        this.logsFilePath = logsFilePath;
    }
}
