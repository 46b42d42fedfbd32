// Stand-in for Aliyun OSS (which can't be had here), on loopback: keeps objects as files under FOLDER/<bucket>/<key>.
// PUT /<bucket>/<key> stores the body, PUT /<bucket>/<key>?acl records the x-oss-object-acl header in <key>.acl,
// GET /<bucket>/<key> returns the object or 404. Run: java stubs/OssServer.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class OssServer {
	public static void main(String[] args) throws Exception {
		Path root = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = new byte[0];
			int code = 200;
			if ("PUT".equals(exchange.getRequestMethod())) {
				Files.createDirectories(file.getParent());
				if ("acl".equals(exchange.getRequestURI().getQuery())) {
					Files.writeString(Path.of(file + ".acl"), exchange.getRequestHeaders().getFirst("x-oss-object-acl"));
				} else {
					Files.write(file, exchange.getRequestBody().readAllBytes());
				}
			} else if (Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				code = 404;
			}
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
