/*
 * Stand-in of the income tax e-filing portal, for running and testing GetPPan
 * where the portal cannot be reached. It serves the calls that TaxPortalSession
 * makes: a new session with its requestId, the session's captcha image, and the
 * jurisdiction form, answered from the PANs in stubs/pans.csv.
 * Start from the project root: java stubs/taxportal/TaxPortalStub.java [port]
 */
package taxportal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class TaxPortalStub implements Closeable {

	private static final String LINK = "/e-Filing/Services/KnowYourJurisdictionLink.html";
	private static final String CAPTCHA = "/e-Filing/CreateCaptcha.do";
	private static final String FORM = "/e-Filing/Services/KnowYourJurisdiction.html";
	private static final String RESULT = "/e-Filing/Services/KnowYourJurisdictionResult.html";
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private static class Session {
		String requestId;
		volatile String code;
		String pan;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, String[]> pans = new HashMap<>();
	private final String[] labels;
	private final ServerSocket server;
	private final Thread serving = new Thread(this::serve);

	public TaxPortalStub(int port, Path pansCsv) throws IOException {
		List<String> lines = Files.readAllLines(pansCsv);
		labels = lines.get(0).split(",");
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split(",");
			pans.put(fields[0], fields);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		serving.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18091;
		new TaxPortalStub(port, Path.of("stubs", "pans.csv"));
		System.out.println("Tax portal stand-in on http://127.0.0.1:" + port);
	}

	/** The captcha code last issued to a session, as a person reads it off the image. */
	public String codeOf(String sessionId) {
		return sessions.get(sessionId).code;
	}

	@Override
	public void close() throws IOException {
		server.close();
		try {
			serving.join(); // the port is let go only once the serving thread leaves accept
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (IOException | RuntimeException e) {
				// closed, or a request it cannot read: go on with the next
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] request = in.readLine().split(" ");
		String path = request[1];
		Map<String, String> headers = new HashMap<>();
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
			headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
		char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		for (int read = 0, n = 0; read < body.length && n >= 0; read += n)
			n = in.read(body, read, body.length - read);
		Session session = sessions.get(sessionId(headers.get("cookie")));
		OutputStream out = socket.getOutputStream();

		if (path.equals(LINK)) {
			String id = hex(16).toUpperCase();
			session = new Session();
			session.requestId = hex(8);
			sessions.put(id, session);
			respond(out, "200 OK", "Set-Cookie: JSESSIONID=" + id + "; Path=/e-Filing\r\n", "text/html",
					formPage(session, "").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith(CAPTCHA) && session != null) {
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 6; i++)
				code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
			session.code = code.toString();
			respond(out, "200 OK", "", "image/png", image(session.code));
		} else if (path.startsWith(FORM + ";") && request[0].equals("POST") && session != null) {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(body).split("&"))
				form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			String code = session.code;
			session.code = null;
			if (code != null && code.equals(form.get("captchaCode")) && session.requestId.equals(form.get("requestId"))) {
				session.pan = form.get("panOfDeductee");
				respond(out, "302 Found", "Location: " + RESULT + "\r\n", "text/html", new byte[0]);
			} else {
				respond(out, "200 OK", "", "text/html",
						formPage(session, "Invalid Code. Please enter the code as shown in the image.").getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.equals(RESULT) && session != null && session.pan != null) {
			respond(out, "200 OK", "", "text/html", resultPage(pans.get(session.pan)).getBytes(StandardCharsets.UTF_8));
		} else {
			respond(out, "404 Not Found", "", "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private String hex(int size) {
		byte[] bytes = new byte[size];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	private static String sessionId(String cookie) {
		if (cookie == null || !cookie.contains("JSESSIONID="))
			return "";
		String id = cookie.substring(cookie.indexOf("JSESSIONID=") + 11);
		return id.contains(";") ? id.substring(0, id.indexOf(';')).trim() : id.trim();
	}

	private static String formPage(Session session, String error) {
		return "<html><body>\n<form method=\"post\" action=\"" + FORM + "\">\n<span class=\"error\">" + error
				+ "</span>\n<input type=\"hidden\" name=\"requestId\" value=\"" + session.requestId + "\"/>\n"
				+ "PAN <input type=\"text\" name=\"panOfDeductee\" value=\"\"/>\n"
				+ "Code <input type=\"text\" name=\"captchaCode\" value=\"\"/> <img src=\"" + CAPTCHA + "\"/>\n"
				+ "</form>\n</body></html>\n";
	}

	private String resultPage(String[] pan) {
		StringBuilder page = new StringBuilder("<html><body>\n<div class=\"reportsTopDiv\">");
		if (pan == null) {
			page.append("<table class=\"grid bor0\"><tr><td>No record found for the given PAN.</td></tr></table>");
		} else {
			page.append("<table class=\"grid\" cellspacing=\"0\" width=\"100%\">\n<caption></caption>\n");
			for (int i = 1; i < labels.length; i++)
				page.append("<tr><td><strong>").append(labels[i]).append("</strong></td><td>")
						.append(i < pan.length ? pan[i] : "").append("</td></tr>\n");
			page.append("</table>");
		}
		return page.append("</div>\n</body></html>\n").toString();
	}

	private static byte[] image(String code) throws IOException {
		BufferedImage image = new BufferedImage(150, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 150, 40);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
		g.drawString(code, 12, 29);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void respond(OutputStream out, String status, String headers, String type, byte[] body)
			throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
