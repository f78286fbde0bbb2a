/*
 * Registers the network message classes with the jME serializer; TestServer calls this in its
 * constructor before starting.
 */
package mygame;

import com.jme3.network.serializing.Serializer;

public class Messages {

    public static void initialize() {
        Serializer.registerClasses( SyncMessage.class,
                                    ConnectionNumberMessage.class,
                                    StatsMessage.class,
                                    TimeMessage.class,
                                    ModeMessage.class );
    }
}
