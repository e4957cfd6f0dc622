package com.altero.pugpigbolt.domain;

/**
 * A catalogue entry category: {"scheme": ..., "term": ...}.
 */
public class Category {
    public final String term;

    public Category(String term) {
        this.term = term;
    }
}
