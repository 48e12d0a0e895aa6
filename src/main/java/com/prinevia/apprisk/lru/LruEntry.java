/*
 * Node of LruList's doubly linked recency list, identified by key().
 */
package com.prinevia.apprisk.lru;

public abstract class LruEntry {

    public LruEntry next;
    public LruEntry prev;

    public abstract String key();


}
