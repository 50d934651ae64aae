/*
 * Base for one stride's data, fixed to a side string and stamped with the device clock when built.
 * Subclasses fill index and timestamp and build on getHashMap, whose four keys mirror these
 * fields.
 */
package fr.solnedex.insoleapi.models;

import java.util.HashMap;

public abstract class Stride {

    protected int index;
    protected long timestamp;
    protected long clientTimestamp;
    protected String side;

    public Stride(String side){
        this.side = side;
        // Serves as both clientTimestamp and, through getId, the id, so two strides built in the
        // same millisecond share an id.
        clientTimestamp = System.currentTimeMillis();
    }

    public void setIndex(int index){
        this.index = index;
    }


    protected HashMap<String, Object> getHashMap(){
        // The double-brace map is an anonymous HashMap subclass; timestamp stays 0 unless a
        // subclass assigns it.
        return new HashMap<String, Object>() {{
            put("index", index);
            put("timestamp", timestamp);
            put("clientTimestamp", clientTimestamp);
            put("side", side);
        }};
    }


    public long getClientTimestamp() {
        return clientTimestamp;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public String getSide() {
        return side;
    }

    public boolean isRightSide(){
        return this.side.equals("right");
    }


    public String getId() {
        return String.valueOf(this.clientTimestamp);
    }
}
