/*
 * Carries a packed batch of mob states with its base time and send time. It is sent unreliably. In
 * Size and Frequency modes the server sends it with count 0 and empty data.
 */
package mygame;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 *  Updates all of the data that the client needs.
 */
@Serializable()
public class SyncMessage extends AbstractMessage {
    private long baseTime;
    private long time;
    private byte count;
    private byte[] data;

    public SyncMessage() {        
    }
 
    public SyncMessage( long baseTime, long time, byte count, byte[] data ) {
        super(false);
        this.baseTime = baseTime;
        this.time = time;
        this.count = count;
        this.data = data;
    }
    
    public long getBaseTime() {
        return baseTime;
    }
    
    public long getTime() {
      return time;
    }
    
    public int getCount() {
      return count;
    }
    
    public byte[] getData() {
      return data;
    }
    
    /**
     * Shows only the send time, as printed in the server's log lines.
     */
    @Override
    public String toString() {
      return "S:" + time;
    }
}
