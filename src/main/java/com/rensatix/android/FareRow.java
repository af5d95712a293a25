package com.rensatix.android;

/**
 * One row of a fare group: a title (name and price) and a description.
 */
public class FareRow {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
