package mygame;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 *  Sent to a remote connection, this will give them their connection
 *  number and the total number of connections to the server.
 *  All connection numbers will be resent when a connection joins or
 *  leaves.
 */
@Serializable
public class ConnectionNumberMessage extends AbstractMessage {
    /**
     * Numbers start at 1 and are assigned in the server's connection iteration order.
     */
    private int number;
    private int total;

    public ConnectionNumberMessage() {
    }
 
    public ConnectionNumberMessage( int number, int total ) {
        // Sent reliably, because every client needs its number.
        super(true);
        this.number = number; 
        this.total = total;        
    }
    
    public int getTotal() {
      return total;
    }
    
    public int getNumber() {
      return number;
    }
}
