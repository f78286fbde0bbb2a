/*
 * Carries one line of free-form stats text, sent reliably; the server prints it and writes it to
 * the client's log.
 */
package mygame;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class StatsMessage extends AbstractMessage {
    private String stats;

    public StatsMessage() {
    }
 
    public StatsMessage( String stats ) {
        super(true);
        this.stats = stats;        
    }

    public String getStats() {
      return stats;
    }
}
