/*
 * Holds a named integer tally that starts at zero, goes up by one on each inc() call and can be
 * reset to zero.
 */
package fr.solnedex.androidpaliosrecord.Counters;

public class Counter {
    private String key;
    private int counter;

    Counter(String key) {
        this.key = key;
        this.counter = 0;
    }

    public void inc() { this.counter++; }
    public void reset() { this.counter = 0; }
    public int getValue() { return this.counter; }
    public String getKey() { return this.key; }
}
