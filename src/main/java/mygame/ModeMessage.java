/*
 * Carries a stats Mode from client to server; the empty constructor serves the serializer.
 */
package mygame;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ModeMessage extends AbstractMessage {
    private Mode mode;

    public ModeMessage() {
    }
 
    public ModeMessage( Mode mode ) {
        this.mode = mode;        
    }
    
    public Mode getMode() {
      return mode;
    }
}
