package mygame;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 *  A client's time request, carrying its own time, or the server's
 *  response, carrying the request's time and the server's time, so
 *  that the client can work out round trip and offset.
 */
@Serializable
public class TimeMessage extends AbstractMessage {
    private boolean request;
    private long time;
    private long serverTime;

    /**
     * Needed by the serializer to rebuild a received message.
     */
    public TimeMessage() {
    }
 
    public TimeMessage( long time ) {
        // Sent reliably.
        super(true);
        this.request = true;
        this.time = time;
    }
    
    public TimeMessage response( long serverTime ) {
        // Built through the request constructor so the response is sent reliably too and carries
        // the request's time. The request flag is then cleared.
        TimeMessage result = new TimeMessage(time);
        result.request = false;
        result.serverTime = serverTime;
        return result;
    }
    
    public boolean isRequest() {
      return request;
    }
    
    public long getTime() {
      return time;
    }
    
    public long getServerTime() {
      return serverTime;
    }
}
