/*
 * Maps a URL to a connection by its prefix. file, socket and sms each get their own class, and
 * anything else becomes an HttpConnection, with one leading p removed first.
 */
package javax.connection;

import android.util.Log;

import com.tordetix.droid.net.HttpConnection;
import com.tordetix.droid.net.SmsConnection;
import com.tordetix.droid.net.SocketConnection;
import com.tordetix.droid.net.file.FileConnection;

import java.io.IOException;

public final class Connector {
    public static final Connection open(String url) throws IOException {
        Log.i("", "Connection.open:" + url);
        Connection result = null;

        if (url.startsWith("file:")) result = new FileConnection(url);
        else if (url.startsWith("socket:")) {
            int index = url.lastIndexOf(':');
            int port = Integer.parseInt(url.substring(index + 1));
            // host starts after "socket://"
            String host = url.substring(9, index);
            result = new SocketConnection(host, port);
        } else if (url.startsWith("sms:")) {
            // number starts after "sms://"
            result = new SmsConnection(url.substring(6));
        } else {
            System.getProperties();
            if (url.startsWith("p")) result = new HttpConnection(url.substring(1));
            else result = new HttpConnection(url);
        }
        return result;
    }
}
