/*
 * Stand-in for the OneDrive and SharePoint drive service (Microsoft Graph),
 * which can't be had here. It keeps each drive as a folder under a root
 * folder on this machine and answers the two calls that UploadService makes:
 *   PUT    {prefix}/drives/{drive}/root:/{path}:/content   writes the file
 *   DELETE {prefix}/drives/{drive}/root:/{path}            removes it, 404 if it isn't there
 * Run: java stubs/DriveStandIn.java [port] [root folder]   (defaults: 8091 drives)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class DriveStandIn {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		Path root = Paths.get(args.length > 1 ? args[1] : "drives");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, root));
		server.start();
		System.out.println("drive stand-in on port " + port + ", drives in " + root.toAbsolutePath());
	}

	private static void answer(HttpExchange exchange, Path root) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int drives = path.indexOf("/drives/");
		int item = path.indexOf("/root:/");
		int status = 400;
		if (drives >= 0 && item > drives) {
			String drive = path.substring(drives + "/drives/".length(), item);
			String name = path.substring(item + "/root:/".length());
			if ("PUT".equals(exchange.getRequestMethod()) && name.endsWith(":/content")) {
				Path file = root.resolve(drive).resolve(name.substring(0, name.length() - ":/content".length()));
				Files.createDirectories(file.getParent());
				try (InputStream body = exchange.getRequestBody()) {
					Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
				}
				status = 201;
			} else if ("DELETE".equals(exchange.getRequestMethod())) {
				status = Files.deleteIfExists(root.resolve(drive).resolve(name)) ? 204 : 404;
			}
		}
		// Every answer has an empty body and no Authorization header is checked, unlike Graph,
		// which requires a token and returns the uploaded item as JSON.
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
