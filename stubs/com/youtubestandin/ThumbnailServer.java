// Stand-in for YouTube's thumbnail host (img.youtube.com), which cannot be reached here: a loopback
// HTTP server at MyConstant.YOUTUBE_THUMBNAIL_URL's host and port. It answers /vi/<id>/0.jpg with a
// plain grey JPEG for a video id of YouTube's form (11 letters, digits, '-' or '_') and 404 otherwise.
package com.youtubestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torvario.utils.MyConstant;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.imageio.ImageIO;

public class ThumbnailServer {

	private static HttpServer server;

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		URI uri = URI.create(MyConstant.YOUTUBE_THUMBNAIL_URL);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				if (!ex.getRequestURI().getPath().matches("/vi/[A-Za-z0-9_-]{11}/0\\.jpg")) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.GRAY);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.dispose();
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", jpeg);
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				ex.sendResponseHeaders(200, jpeg.size());
				ex.getResponseBody().write(jpeg.toByteArray());
				ex.close();
			}
		});
		server.start();
	}
}
