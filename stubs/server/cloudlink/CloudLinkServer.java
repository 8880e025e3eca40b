/*
 * Stand-in for the CloudLink (vlink) service on the internet, which tells the app where a NAS
 * with a cloud host name (<name>.myqnapcloud.com) can be reached. It knows one configured device
 * (normally the NAS replacement) and answers the lookups of
 * com.zendavel.tutkcontroller.VlinkController and TutkTunnelWrapper.
 *
 * Protocol (HTTP/1.1 GET, answer "text/plain" with one "key=value" per line; 404 when the name or
 * id is not the configured device's, 400 for any other request):
 *   GET /vlink?name=<cloud host name>   vlink_id=<vlink id>
 *   GET /device?name=<cloud host name>  device_id=<device id>
 *   GET /ports?device_id=<device id>    http_internal=<p> http_external=<p> https_internal=<p>
 *                                       https_external=<p> (a port <= 0 is left out), lan_ip=<ip>...
 *   GET /peer?vlink_id=<vlink id>       host=<address the device is reached at>
 * The cloud host name matches without regard to case. Internal and external ports are the same:
 * the device is reached directly at its address.
 *
 * Point the app at it with the system property "vlink.service.url" = getUrl(). Standalone:
 *   java cloudlink.CloudLinkServer <bind address> <port> <cloud host name> <vlink id> <device id>
 *        <device address> <http port> <https port> [lan ip...]
 */
package cloudlink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;

public class CloudLinkServer implements Runnable {
    private final String mCloudName;
    private final String mVlinkId;
    private final String mDeviceId;
    private final String mDeviceHost;
    private final int mHttpPort;
    private final int mHttpsPort;
    private final String[] mLanIps;
    private ServerSocket mServerSocket;

    public CloudLinkServer(String cloudName, String vlinkId, String deviceId, String deviceHost, int httpPort, int httpsPort, String... lanIps) {
        mCloudName = cloudName;
        mVlinkId = vlinkId;
        mDeviceId = deviceId;
        mDeviceHost = deviceHost;
        mHttpPort = httpPort;
        mHttpsPort = httpsPort;
        mLanIps = lanIps;
    }

    /** Listens on the address and port (0: any free port) and serves on a daemon thread. */
    public void start(String bindAddress, int port) throws IOException {
        mServerSocket = new ServerSocket(port, 50, InetAddress.getByName(bindAddress));
        Thread thread = new Thread(this, "CloudLinkServer");
        thread.setDaemon(true);
        thread.start();
    }

    public String getUrl() {
        return "http://" + mServerSocket.getInetAddress().getHostAddress() + ":" + mServerSocket.getLocalPort();
    }

    public void close() throws IOException {
        mServerSocket.close();
    }

    @Override
    public void run() {
        while (!mServerSocket.isClosed()) {
            try (Socket socket = mServerSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                if (!mServerSocket.isClosed())
                    System.err.println("CloudLinkServer: " + e);
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String requestLine = in.readLine();
        String line;
        while ((line = in.readLine()) != null && line.length() > 0) {
            // headers are not needed
        }
        int status = 400;
        String body = "";
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length >= 2 && parts[0].equals("GET")) {
            String target = parts[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            HashMap<String, String> params = new HashMap<String, String>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            body = answer(path, params);
            status = body == null ? 404 : 200;
            if (body == null)
                body = "";
        }
        byte[] bytes = body.getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Bad Request") + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(bytes);
        out.flush();
    }

    /** The answer's lines, or null when the name or id is unknown (or the path is). */
    private String answer(String path, HashMap<String, String> params) {
        String name = params.get("name");
        boolean knownName = name != null && name.equalsIgnoreCase(mCloudName);
        if (path.equals("/vlink"))
            return knownName ? "vlink_id=" + mVlinkId + "\n" : null;
        if (path.equals("/device"))
            return knownName ? "device_id=" + mDeviceId + "\n" : null;
        if (path.equals("/ports")) {
            if (!mDeviceId.equals(params.get("device_id")))
                return null;
            StringBuilder sb = new StringBuilder();
            if (mHttpPort > 0)
                sb.append("http_internal=").append(mHttpPort).append("\nhttp_external=").append(mHttpPort).append('\n');
            if (mHttpsPort > 0)
                sb.append("https_internal=").append(mHttpsPort).append("\nhttps_external=").append(mHttpsPort).append('\n');
            for (String ip : mLanIps)
                sb.append("lan_ip=").append(ip).append('\n');
            return sb.toString();
        }
        if (path.equals("/peer"))
            return mVlinkId.equals(params.get("vlink_id")) ? "host=" + mDeviceHost + "\n" : null;
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 8) {
            System.err.println("usage: CloudLinkServer <bind address> <port> <cloud host name> <vlink id> <device id> <device address> <http port> <https port> [lan ip...]");
            System.exit(2);
        }
        String[] lanIps = new String[args.length - 8];
        System.arraycopy(args, 8, lanIps, 0, lanIps.length);
        CloudLinkServer server = new CloudLinkServer(args[2], args[3], args[4], args[5], Integer.parseInt(args[6]), Integer.parseInt(args[7]), lanIps);
        server.start(args[0], Integer.parseInt(args[1]));
        System.out.println("CloudLink service at " + server.getUrl());
        Thread.currentThread().join();
    }
}
