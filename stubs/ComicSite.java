/*
 * Stand-in for the comic site that the app reads from Config.localDomain (ASP.NET pages that
 * answer XML), which can't be had. Every answer is computed from the request and from the
 * plain-text catalogue (stubs/catalogue.txt by default), read anew for each request.
 * Runs with the JDK alone: java stubs/ComicSite.java [port, default 8725, 0 for a free one] [catalogue]
 * It prints "ComicSite on port N" once it listens on 127.0.0.1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class ComicSite {
	static final int PAGE_SIZE = 3;
	// The word sent in prexPageUrl/nextPageUrl when there is no such page
	static final String NO_PAGE = "NULL";

	record Title(String name, String link, int pages, String intro) {}
	record Channel(String name, String link, String pageParam, List<Title> titles) {}
	record Category(String name, List<Channel> channels) {}
	record Catalogue(int latestCode, String latestName, int delay, List<Category> categories) {}

	static class NotFound extends Exception {}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8725;
		Path file = Paths.get(args.length > 1 ? args[1] : "stubs/catalogue.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, read(file));
			} catch (NotFound e) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("ComicSite on port " + server.getAddress().getPort());
	}

	static Catalogue read(Path file) throws Exception {
		int latestCode = 0;
		String latestName = "";
		int delay = 0;
		List<Category> categories = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 4);
			switch (f[0]) {
			case "latest" -> { latestCode = Integer.parseInt(f[1]); latestName = f[2]; }
			case "delay" -> delay = Integer.parseInt(f[1]);
			case "category" -> categories.add(new Category(f[1], new ArrayList<>()));
			case "channel" -> categories.get(categories.size() - 1).channels().add(new Channel(f[1], f[2], f[3], new ArrayList<>()));
			case "title" -> {
				List<Channel> channels = categories.get(categories.size() - 1).channels();
				Channel c = channels.get(channels.size() - 1);
				c.titles().add(new Title(f[1], c.link() + "/" + (c.titles().size() + 1), Integer.parseInt(f[2]), f.length > 3 ? f[3] : ""));
			}
			default -> { }
			}
		}
		return new Catalogue(latestCode, latestName, delay, categories);
	}

	static void answer(HttpExchange exchange, Catalogue cat) throws Exception {
		// Each answer waits as long as the catalogue's delay says, as over a slow network
		Thread.sleep(cat.delay());
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0].toLowerCase(), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		// targeturl is LINK@key=value@key=value...
		String[] target = q.getOrDefault("targeturl", "").split("@");
		Map<String, String> t = new HashMap<>();
		for (int i = 1; i < target.length; i++) {
			String[] kv = target[i].split("=", 2);
			t.put(kv[0].toLowerCase(), kv.length > 1 ? kv[1] : "");
		}
		switch (exchange.getRequestURI().getPath().toLowerCase()) {
		case "/comit/comitcategorylist2.aspx" -> {
			List<String> names = new ArrayList<>(), channels = new ArrayList<>(), links = new ArrayList<>();
			for (Category c : cat.categories()) {
				names.add(c.name());
				channels.add(String.join("|", c.channels().stream().map(Channel::name).toList()));
				links.add(String.join("|", c.channels().stream().map(Channel::link).toList()));
			}
			xml(exchange, "<comit><categoryInfo><categoryName>" + esc(String.join(",", names)) + "</categoryName><entityName>"
					+ esc(String.join(",", channels)) + "</entityName><entityLink>" + esc(String.join(",", links))
					+ "</entityLink></categoryInfo></comit>");
		}
		case "/comit/comitversion.aspx" -> {
			int code = Integer.parseInt(q.getOrDefault("versioncode", "0"));
			// \t and \n are sent as two-character sequences, which the app turns into spaces and line breaks
			String text = code < cat.latestCode()
					? "发现新版本：" + cat.latestName() + "\\n\\t您正在使用的版本：" + q.get("versionname") + "，请到网站下载最新版本。"
					: "您使用的已经是最新版本（" + q.get("versionname") + "）。\\n\\t感谢您的支持！";
			xml(exchange, "<comit><version>" + esc(text) + "</version></comit>");
		}
		case "/comitapp/list.aspx" -> {
			Channel ch = cat.categories().stream().flatMap(c -> c.channels().stream())
					.filter(c -> c.link().equalsIgnoreCase(target[0])).findFirst().orElseThrow(NotFound::new);
			String order = t.getOrDefault("order", "asc");
			List<Title> titles = new ArrayList<>(ch.titles());
			if (order.equalsIgnoreCase("desc")) {
				Collections.reverse(titles);
			}
			int total = Math.max(1, (titles.size() + PAGE_SIZE - 1) / PAGE_SIZE);
			int page = Integer.parseInt(t.getOrDefault(ch.pageParam().toLowerCase(), "1"));
			if (page < 1 || page > total) {
				throw new NotFound();
			}
			StringBuilder sb = new StringBuilder("<comit>");
			for (Title title : titles.subList((page - 1) * PAGE_SIZE, Math.min(titles.size(), page * PAGE_SIZE))) {
				sb.append("<titleinfo><title>").append(esc(title.name())).append("</title><titleurl>")
						.append(esc(title.link())).append("</titleurl></titleinfo>");
			}
			String form = ch.link() + "@order=" + order + "@" + ch.pageParam() + "=";
			sb.append("<pageinfo><currentPageIndex>").append(page).append("</currentPageIndex><totalPageNum>").append(total)
					.append("</totalPageNum><prexPageUrl>").append(esc(page > 1 ? form + (page - 1) : NO_PAGE))
					.append("</prexPageUrl><nextPageUrl>").append(esc(page < total ? form + (page + 1) : NO_PAGE))
					.append("</nextPageUrl></pageinfo></comit>");
			xml(exchange, sb.toString());
		}
		case "/comitapp/show.aspx", "/comitapp/pic.aspx" -> {
			Title title = cat.categories().stream().flatMap(c -> c.channels().stream()).flatMap(c -> c.titles().stream())
					.filter(x -> x.link().equalsIgnoreCase(target[0])).findFirst().orElseThrow(NotFound::new);
			int k = Integer.parseInt(t.getOrDefault("contentindex", "1"));
			if (k < 1 || k > title.pages()) {
				throw new NotFound();
			}
			if (exchange.getRequestURI().getPath().toLowerCase().endsWith("show.aspx")) {
				String image = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/comitapp/Pic.aspx?targeturl="
						+ title.link() + "@contentIndex=" + k;
				xml(exchange, "<comit><currentPageIndex>" + k + "</currentPageIndex><totalPageNum>" + title.pages()
						+ "</totalPageNum><intro>" + esc(title.intro()) + "</intro><imageUrl>" + esc(image) + "</imageUrl></comit>");
			} else {
				send(exchange, 200, "image/png", picture(title.link(), k));
			}
		}
		default -> throw new NotFound();
		}
	}

	/** A page's picture: 200 + 10 * k pixels wide, so pages differ in size, in a colour of its own with a frame. */
	static byte[] picture(String link, int k) throws Exception {
		BufferedImage img = new BufferedImage(200 + 10 * k, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(((link.hashCode() & 0xff) / 255f + k * 0.13f) % 1f, 0.5f, 0.9f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.DARK_GRAY);
		g.drawRect(10, 10, img.getWidth() - 21, img.getHeight() - 21);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void xml(HttpExchange exchange, String body) throws Exception {
		send(exchange, 200, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) {
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(code, body.length);
			out.write(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
