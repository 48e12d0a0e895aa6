/*
 * Keeps at most capacity entries keyed by string, pairing a HashMap for lookup with a doubly
 * linked list whose head is the most recently used entry and whose tail is the next to evict. get,
 * update and add move an entry to the head, while contains leaves the order untouched. Every
 * public method locks the map, and the private helpers lock it again, which the reentrant monitor
 * allows.
 */
package com.prinevia.apprisk.lru;

import com.prinevia.zlog.ZLog;

import java.util.HashMap;

public class LruList { 

    private static int counter = 1;

    // fields

    private final HashMap<String, LruEntry> entries = new HashMap<>();
    private final int capacity;

    LruEntry head, tail;

    // constructor

    public LruList(int capacity) {

        this.capacity = capacity;
    }

    // LRU internal functions

    private void unlink(LruEntry e) {

        // unlink leaves e's own prev and next as they were; callers either overwrite them through
        // pushFront or drop the entry.
        synchronized (this.entries) {

            log("removeLRU: " + e.key());

            if (e.prev != null)
                e.prev.next = e.next;

            else // removing head
                this.head = e.next;

            if (e.next != null)
                e.next.prev = e.prev;

            else // removing tail
                this.tail = e.prev;


        }
    }

    private void pushFront(LruEntry e) {

        synchronized (this.entries) {

            log("addToLRU: " + e.key());

            e.next = this.head;

            e.prev = null;

            if (this.head != null)
                this.head.prev = e;

            this.head = e;

            if (this.tail == null)
                this.tail = e;


        }
    }

    private static void log(String message) {

        ZLog.i("LruList: " + message);


    }


    // public API

    public void clear() {

        synchronized (this.entries) {

            log("clear: ");

            // Links are nulled so entries still referenced elsewhere carry no pointers into the
            // discarded list.
            for (String key : this.entries.keySet()) {
                LruEntry e = this.entries.get(key);
                if (e != null) {
                    e.prev = null;
                    e.next = null;
                }
            }

            this.entries.clear();
            this.head = this.tail = null;

        }
    }

    public void add(LruEntry entry) {

        synchronized (this.entries) {

            log("add: " + entry.key());

            // Removing a replaced key before the size check keeps it from counting toward
            // capacity, so replacing a key never evicts another entry.
            LruEntry old = this.entries.remove(entry.key());
            if (old != null)
                unlink(old); // replacing an existing key

            entry.prev = null;
            entry.next = null;

            // For example, with capacity 2 holding A at head and B at tail, adding C finds size 2,
            // evicts B and leaves C, A.
            if (this.entries.size() >= this.capacity) {
                this.entries.remove(this.tail.key());
                unlink(this.tail); // evict least recently used
            }

            pushFront(entry); // mark as most recently used
            this.entries.put(entry.key(), entry);


        }
    }

    public boolean contains(String id) {

        synchronized (this.entries) {

            return this.entries.containsKey(id);

        }
    }

    public LruEntry get(String packageName) {

        synchronized (this.entries) {

            log("get: " + packageName);

            LruEntry e = this.entries.get(packageName);

            if (e != null) {

                unlink(e);    // update recency
                pushFront(e);


            }

            return e;

        }
    }

    public boolean update(LruEntry entry) {

        synchronized (this.entries) {

            log("update: " + entry.key());

            // update only refreshes recency and keeps the stored object. The return value tells
            // the caller whether the key was present.
            LruEntry e = this.entries.get(entry.key());

            log("\tentry: " + e);

            if (e != null) {

                log("\texists...");

                unlink(e);    // update recency
                pushFront(e);

                log("\tdone: " + true);

                return true;

            } else {

                log("\tdone: " + false);

                return false;

            }


        }
    }

    public LruEntry remove(String id) {

        synchronized (this.entries) {

            log("remove: " + id);

            // Returns the removed entry, or null when the key is absent.
            if (this.entries.containsKey(id)) {
                LruEntry e = this.entries.remove(id);
                if (e != null) {
                    unlink(e);
                    return e;
                }
            }

            return null;

        }
    }


}
