/*
 * Builds network packets with fixed opcodes, writes their int or string fields in order and hands
 * each to NetTask.send. sendCode and sendTriple discard any exception silently, while sendText
 * prints the stack trace; none of them reports failure to the caller.
 */
package com.tordetix.util;

import com.tordetix.cache2.GameConfig;
import com.tordetix.net.NetTask;
import com.tordetix.net.Packet;

final public class PacketSender {

    public static void sendCode(int code) {
        Packet pkt = new Packet( 0x85 );
        try {
            pkt.writeInt(code);
            com.tordetix.net.NetTask.send(pkt);
        } catch (Exception e) {
        }
    }

    public static void sendTriple(int x, int y, int z) {
        Packet pkt = new Packet( 0xa2 );
        try {
            pkt.writeInt(x);
            pkt.writeInt(y);
            pkt.writeInt(z);
            com.tordetix.net.NetTask.send(pkt);
        } catch (Exception e) {
        }
    }

    public static void sendText(String query) {
        Packet pkt = new Packet( 0x64 );
        try {
            // The field order is the platform string first, then the query.
            pkt.writeString(GameConfig.getPlatform());
            pkt.writeString(query);
            NetTask.send(pkt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
