/*
 * Holds network packets waiting for the game thread and hands them out in arrival order.
 * dispatchAll first lets GameController see each packet. It then passes any packet left unfinished
 * to ResourceCache, exposing it in current meanwhile. A packet of type 103 instead only
 * resynchronises GameTimer.
 */
package com.tordetix.net;

import com.tordetix.cache2.GameTimer;
import com.tordetix.game.loop.GameController;
import com.tordetix.script.ResourceCache;

import java.util.Vector;

public final class MessageQueue {
    public static Packet current;
    public static Vector pending = new Vector(); 

    public static void dispatchAll() { 
        // Only packets present at entry are handled; packets enqueued during dispatch wait for the
        // next call.
        int pendingCount = pending.size();
        for(int i = 0; i < pendingCount; i++) {
            Packet packet = (Packet)pending.elementAt(0);
            pending.removeElementAt(0);
            try {
                if(packet.type == 103) {
                    // The first int is skipped; the second is the time passed to GameTimer.syncTo.
                    packet.readInt();
                    GameTimer.syncTo(packet.readInt());
                } else {
                    GameController.instance.handleEvent(packet);
                    if(!packet.done) {
                        current = packet;
                        try {
                            ResourceCache.dispatchEvent(packet);
                            if(!packet.done) {
                                // Rewinds to just after the type so the packet can be read again
                                // from its first field.
                                packet.resetReadPos();
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        } finally {
                            current = null;
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static void enqueue(Packet packet) {
        pending.addElement(packet);
    }

}
