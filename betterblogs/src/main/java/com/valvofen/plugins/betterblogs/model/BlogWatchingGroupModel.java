/*
 * Holds one watching group's name, set at construction and read through getName.
 */
package com.valvofen.plugins.betterblogs.model;

public class BlogWatchingGroupModel {
    private String name;

    public BlogWatchingGroupModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
