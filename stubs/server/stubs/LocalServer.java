package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the hosts the app names (content.example, updates.example, app-host.example,
 * player.example) and for the APIs its config.xml points at (YouTube Data API v3, iTunes Search
 * and charts, Spotify artists, YouTube suggestions, watch and lyrics pages). Every answer is
 * computed from the request and the catalogue in stubs/data. It listens on 127.0.0.1 and is also
 * the JVM's HTTP proxy, so absolute-URI requests for those host names land here too; both kinds
 * are dispatched on the path alone.
 */
public final class LocalServer {

	/** version.xml fields; tests may change them, e.g. version.put("playerType", "1"). */
	public static final Map<String, String> version = new LinkedHashMap<String, String>();
	/** houseAdsSettings.xml; tests may list apps in it (&lt;App&gt; elements with AdAppInfo's names). */
	public static String houseAds = "<Apps RotateTime=\"30\"></Apps>";
	/** Page size of the YouTube-style lists; the page token is the offset. */
	public static final int PAGE = 5;
	/** Tests: how many of the next media requests for a later slice (a Range past byte 0) fail with 503, as a dropped chunk. */
	public static final java.util.concurrent.atomic.AtomicInteger mediaFailures = new java.util.concurrent.atomic.AtomicInteger();
	/** Paths of the requests received, in order; tests may read and clear it. */
	public static final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());
	/** When true every request gets 503, as if the hosts were down. */
	public static volatile boolean down;
	/** Requests whose address holds this text are answered a second late. */
	public static volatile String slow;

	/** Image names (as in /img/&lt;name&gt;.png) answered 404, as pictures the host lacks; tests may add to it. */
	public static final java.util.Set<String> missingImages = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

	static {
		for (String name : "signalVersion lyricsCodeVersion conditionCodeVersion parseCodeVersion adsCodeVersion popupAdVersion musicVersion artistVersion".split(" ")) {
			version.put(name, "2");
		}
		version.put("playerType", "2");
		version.put("becomeDL", "true");
		version.put("becomeBG", "true");
		version.put("enableFullTab", "true");
		version.put("enableLyric", "true");
		version.put("enableFloating", "false");
		version.put("showBannerAds", "false");
		version.put("enableCustomAds", "false");
		version.put("isCustomAdsValid", "false");
		version.put("enableFullAds", "false");
		version.put("showIntersitialAdsWhenStart", "false");
		version.put("rotateAdsTime", "60");
		version.put("supportEmail", "support@app-host.example");
	}

	private static HttpServer server;
	private static int port;
	private static File dataDir;
	private static Element catalogue;
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();

	/** Starts once (later calls return the same port) and makes the server the JVM's HTTP proxy. */
	public static synchronized int start() throws Exception {
		if (server != null) return port;
		System.setProperty("java.awt.headless", "true");
		dataDir = new File(System.getProperty("stubs.data", new File(System.getProperty("user.dir"), "stubs/data").getPath()));
		catalogue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataDir, "catalogue.xml")).getDocumentElement();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", LocalServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "LocalServer");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// Empty (not unset) so that no host, 127.0.0.1 included, bypasses the proxy.
		System.setProperty("http.nonProxyHosts", "");
		return port;
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	/** http://127.0.0.1:&lt;port&gt; */
	public static String base() {
		return "http://127.0.0.1:" + port;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("LocalServer on " + base());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- dispatch

	private static final class Reply {
		int status = 200;
		String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(String type, String text) {
			this(type, text.getBytes(StandardCharsets.UTF_8));
		}

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private static final String JSON = "application/json; charset=UTF-8", XML = "text/xml; charset=UTF-8",
			HTML = "text/html; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";

	/**
	 * An exception thrown while a reply is built is printed and answered 404, like an unknown
	 * path, where a real host would send a server error.
	 */
	private static void handle(HttpExchange x) throws IOException {
		Reply reply;
		try {
			String path = x.getRequestURI().getPath().replaceAll("/{2,}", "/");
			requests.add(path);
			if (slow != null && x.getRequestURI().toString().contains(slow)) Thread.sleep(1000);
			reply = down ? new Reply(TEXT, "unavailable") : route(path, query(x.getRequestURI().getRawQuery()), x);
			if (down) reply.status = 503;
		} catch (Throwable e) {
			e.printStackTrace();
			reply = null;
		}
		if (reply == null) {
			reply = new Reply(TEXT, "not found");
			reply.status = 404;
		}
		x.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) x.getResponseHeaders().set(h.getKey(), h.getValue());
		if ("HEAD".equals(x.getRequestMethod())) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
			x.sendResponseHeaders(reply.status, -1);
		} else {
			x.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(reply.body);
			}
		}
		x.close();
	}

	private static Reply route(String path, Map<String, String> q, HttpExchange x) throws Exception {
		String b = base();
		Matcher m;
		if (path.endsWith("/version.xml")) return new Reply(XML, versionXml());
		if (path.endsWith("/config.xml")) return new Reply(XML, configXml(b));
		if (path.endsWith("/ads.html")) return new Reply(HTML, "<html><body><p>Ad space</p></body></html>");
		if (path.endsWith("/condition.html")) return new Reply(HTML, "<html><body><script>function checkCondition() { return false; }</script></body></html>");
		if (path.endsWith("/lyrics_code.txt")) return new Reply(TEXT, LYRICS_CODE);
		if (path.endsWith("/parse_code.txt")) return new Reply(TEXT, PARSE_CODE);
		if (path.endsWith("/houseAdsSettings.xml")) return new Reply(XML, houseAds);
		if ((m = match(".*/GenreData_([^/]+)/([^/]+)\\.xml", path)) != null) return genres(b, m.group(1), m.group(2));
		if ((m = match(".*/Artist_([^/]+)/artists\\.txt", path)) != null) return new Reply(XML, artistsTxt(b, m.group(1)));
		if ((m = match(".*/(flags|img)/([^/]+)\\.png", path)) != null) return missingImages.contains(m.group(2)) ? null : new Reply("image/png", png(m.group(2)));
		if ((m = match(".*/(iframe|iframe_manual)\\.html", path)) != null) return new Reply(HTML, iframePage(q));
		// These routes check no API key or quota and ignore part, so every resource carries all of
		// its fields whatever part asks for; the real API needs a key and returns only the parts
		// named.
		if ((m = match("/youtube/v3/(search|videos|playlists|playlistItems|channels)", path)) != null) return youtube(b, m.group(1), q);
		if (path.equals("/complete/search")) return new Reply("text/javascript; charset=UTF-8", suggestions(q.get("q")));
		if (path.equals("/itunes/search") || path.equals("/itunes/lookup")) return new Reply(JSON, itunes(b, path.endsWith("search"), q));
		if ((m = match("/itunes/([^/]+)/rss/(topsongs|topalbums)(?:/genre=(\\d+))?/json", path)) != null) return new Reply(JSON, chart(b, m.group(1), m.group(2), m.group(3)));
		// Unlike the Spotify Web API, no access token is needed, and the artists object holds only
		// items, with no href, limit, offset, next or total, so every match comes in one answer.
		if (path.equals("/spotify/v1/search")) return new Reply(JSON, obj("artists", obj("items", arr(filter("artist", e -> words(q.get("q"), e.getAttribute("name"))), e -> spotifyArtist(b, e)))).toString());
		if ((m = match("/spotify/v1/artists/([^/]+)/related-artists", path)) != null) return relatedArtists(b, m.group(1));
		if (path.equals("/watch")) return watchPage(b, q.get("v"));
		if ((m = match("/media/([^/]+?)(?:-\\d+)?\\.mp4", path)) != null) return media(m.group(1), x.getRequestHeaders().getFirst("Range"));
		if (path.equals("/lyrics/search")) return lyricsSearch(q.get("q"));
		if (path.equals("/lyrics/song")) return lyricsPage(q.get("id"));
		if (path.equals("/age") || path.startsWith("/account/") || path.startsWith("/sorry/")) return new Reply(HTML, "<html><body><p>" + path + "</p><a href=\"/account/logged_in\">Continue</a></body></html>");
		if (path.equals("/ads/report")) return new Reply(TEXT, "ok");
		return null;
	}

	// ---------------------------------------------------------------- remote config

	private static String versionXml() {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n");
		for (Map.Entry<String, String> e : version.entrySet()) s.append("\t<").append(e.getKey()).append(" value=\"").append(esc(e.getValue())).append("\"/>\n");
		return s.append("</Root>\n").toString();
	}

	private static String configXml(String b) {
		String yt = b + "/youtube/v3/", it = b + "/itunes/";
		String song = " list=\"results\" id=\"trackId\" name=\"trackName\" artistId=\"artistId\" artistName=\"artistName\" albumId=\"collectionId\" albumName=\"collectionName\" country=\"country\" image=\"artworkUrl100\" date=\"releaseDate\" genre=\"primaryGenreName\"";
		String[][] values = {
			{ "version", version.get("signalVersion") },
			{ "youtubeSearchApiUrl", yt + "search?part=id&type=video&maxResults=" + PAGE + "&q=%s&pageToken=%s" },
			{ "youtubeSearchApiDetailsUrl", yt + "videos?part=snippet,contentDetails,statistics&id=%s" },
			{ "youtubeGetVideosInChannelApiUrl", yt + "search?part=id&type=video&order=date&channelId=%s&pageToken=%s" },
			{ "getRelatedOfVideoApiUrl", yt + "search?part=id&type=video&maxResults=2&relatedToVideoId=%s&pageToken=%s" },
			{ "youtubeVideosInPlaylistApi", yt + "playlistItems?part=snippet&playlistId=%s&pageToken=%s" },
			{ "youtubeSearchPlaylistApi", yt + "search?part=id&type=playlist&q=%s&pageToken=%s" },
			{ "youtubePlaylistsInChannelApi", yt + "playlists?part=snippet,contentDetails,status&channelId=%s&pageToken=%s" },
			{ "youtubeSearchPlaylistDetailsApi", yt + "playlists?part=snippet,contentDetails,status&id=%s" },
			{ "youtubeSearchChannelApi", yt + "search?part=id&type=channel&q=%s&pageToken=%s" },
			{ "youtubeSearchChannelDetailsApi", yt + "channels?part=snippet,statistics&id=%s" },
			{ "getChannelsDetailsApiUrl", yt + "channels?part=snippet,statistics&id=%s" },
			{ "youtubeSuggestQuery", b + "/complete/search?client=youtube&ds=yt&q=%s" },
			{ "youtubeLink", b + "/watch?v=%s" },
			{ "youtubeDeveloperKey", "local-developer-key" },
			{ "songSearchUrl", it + "search?entity=song&term=%s" },
			{ "lookupAlbumsOfArtist", it + "lookup?entity=album&id=%s" },
			{ "lookupSongsOfArtist", it + "lookup?entity=song&id=%s" },
			{ "lookupSongsOfAlbum", it + "lookup?entity=song&id=%s" },
			{ "lookupSongsOfAlbumByCountry", it + "lookup?entity=song&id=%s&country=%s" },
			{ "lookupTopSongsOfArtist", it + "lookup?entity=song&sort=popular&limit=10&id=%s" },
			{ "searchSpotifyArtists", b + "/spotify/v1/search?type=artist&q=%s" },
			{ "getRelatedSpotifyArtists", b + "/spotify/v1/artists/%s/related-artists" },
			{ "searchLyrics", b + "/lyrics/search?q=%s" },
			{ "enableLyricsJS", "true" },
			{ "confirmAgeUrl", b + "/age" },
			{ "loggedInUrl", b + "/account/logged_in" },
			{ "captcha", "/sorry/" },
			{ "captchaConfirmedUrl", "/sorry/done" },
			{ "sendAdsUrlApiToServer", b + "/ads/report?url=%s&plays=%d&time=%d&minutes=%d&device=%s" },
			{ "playerTimeOut", "30000" },
			{ "dimensionType", "dip" },
			{ "miniplayerWidth", "213" },
			{ "miniplayerHeight", "120" },
			{ "maxArtistWidthNew", "150" },
			{ "maxAlbumWidthNew", "150" },
			{ "inviteSubject", "Free music for you" },
			{ "inviteContent", "Listen with me: newline" + b + "/" },
			{ "advancedFeatureMsg", "Long-press a playlist for more options." },
			{ "replaceFolderPath", "/files" },
			{ "samsungDeviceName", "samsung|17" },
			{ "artistNamePairReplacements", "[{\"key\":\" & \",\"val\":\" and \"}]" },
		};
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n");
		for (String[] v : values) s.append("\t<").append(v[0]).append(" value=\"").append(esc(v[1])).append("\"/>\n");
		s.append("\t<parseListSongInAlbum").append(song).append("/>\n");
		s.append("\t<parseListSongInTop list=\"feed, results\" id=\"id\" name=\"name\" artistId=\"artistId\" artistName=\"artistName\" albumId=\"collectionId\" albumName=\"collectionName\" image=\"artworkUrl100\" date=\"releaseDate\" genre=\"genres, array:0, name\"/>\n");
		s.append("\t<parseListAlbumSearch urlPart=\"").append(esc(it + "search?entity=album&term=%s")).append("\" list=\"results\" id=\"collectionId\" name=\"collectionName\" artistName=\"artistName\" image=\"artworkUrl100\" country=\"country\"/>\n");
		s.append("\t<parseListAlbumInTop prefix=\"").append(esc(it)).append("\" suffixForTopAll=\"/rss/topalbums/json\" suffixForTopByGenre1=\"/rss/topalbums/genre=\" suffixForTopByGenre2=\"/json\" list=\"feed, results\" id=\"id\" name=\"name\" artistName=\"artistName\" image=\"artworkUrl100\"/>\n");
		s.append("\t<parseListArtistSearch urlPart=\"").append(esc(it + "search?entity=musicArtist&term=%s")).append("\" urlPart1=\"").append(esc(it + "search?entity=musicArtist&attribute=artistTerm&term=%s")).append("\" list=\"results\" id=\"artistId\" name=\"artistName\" genre=\"primaryGenreName\"/>\n");
		s.append("\t<parseSpotifyArtistList list=\"artists\" name=\"name\" image=\"images, array:0, url\" spotifyId=\"id\"/>\n");
		return s.append("</Root>\n").toString();
	}

	private static final String LYRICS_CODE = "function getLyricsLink() {\n\tvar link = document.querySelector('a.result');\n\treturn link ? link.href : '';\n}\n"
			+ "function getLyricContent() {\n\tvar node = document.getElementById('lyrics');\n\treturn node ? node.innerHTML : '';\n}\n";

	private static final String PARSE_CODE = "/* Stream resolver for the watch page of the local server: the page lists its streams as JSON in script#streams;\n"
			+ "   an age gate or a captcha page is reported by its marker element. The result goes back to the app with alert(). */\n"
			+ "function getVideoUrl() {\n"
			+ "\tif (document.getElementById('age-gate')) return 'inappropriate';\n"
			+ "\tif (document.getElementById('captcha')) return 'require_captcha';\n"
			+ "\tvar node = document.getElementById('streams');\n"
			+ "\tif (!node) return '';\n"
			+ "\ttry {\n"
			+ "\t\tvar streams = JSON.parse(node.textContent), out = [];\n"
			+ "\t\tfor (var i = 0; i < streams.length; i++) {\n"
			+ "\t\t\tif (streams[i] && streams[i].url) out.push({ quality: String(streams[i].quality), url: streams[i].url });\n"
			+ "\t\t}\n"
			+ "\t\treturn out.length ? JSON.stringify(out) : '';\n"
			+ "\t} catch (e) {\n"
			+ "\t\treturn '';\n"
			+ "\t}\n"
			+ "}\n"
			+ "alert(getVideoUrl());\n";

	// ---------------------------------------------------------------- music data files

	private static Reply genres(String b, String v, String nationCode) {
		Element nation = find("nation", "code", nationCode.toUpperCase());
		if (nation == null) return null;
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n\t<Version value=\"" + esc(v) + "\"/>\n");
		for (Element g : children(nation, "genre")) {
			String code = g.getAttribute("code"), cc = nationCode.toLowerCase();
			String feed = b + "/itunes/" + cc + "/rss/topsongs" + ("0".equals(code) ? "" : "/genre=" + code) + "/json";
			s.append("\t<Genre code=\"").append(code).append("\" name=\"").append(esc(g.getAttribute("name")))
					.append("\" thumbUrl=\"").append(esc(img(b, "genre_" + cc + "_" + code))).append("\" dataUrl=\"").append(esc(feed)).append("\"/>\n");
		}
		return new Reply(XML, s.append("</Root>\n").toString());
	}

	private static String artistsTxt(String b, String v) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n\t<Version value=\"" + esc(v) + "\"/>\n");
		for (Element a : children(catalogue, "artist")) {
			s.append("\t<Artist id=\"").append(a.getAttribute("id")).append("\" ids=\"").append(a.getAttribute("ids"))
					.append("\" name=\"").append(esc(a.getAttribute("name"))).append("\" imageUrl=\"").append(esc(img(b, "artist_" + a.getAttribute("id"))))
					.append("\" imageUrlLarge=\"").append(esc(img(b, "artist_" + a.getAttribute("id") + "_large")))
					.append("\" spotifyArtistId=\"").append(a.getAttribute("spotifyId")).append("\"/>\n");
		}
		return s.append("</Root>\n").toString();
	}

	// ---------------------------------------------------------------- YouTube Data API v3

	private static Reply youtube(String b, String resource, Map<String, String> q) {
		List<Element> list;
		Function<Element, Object> render;
		String kind = "youtube#" + resource + "ListResponse";
		if (resource.equals("search")) {
			kind = "youtube#searchListResponse";
			// With no type the search returns videos only, where the real API mixes videos,
			// channels and playlists.
			String type = q.containsKey("type") ? q.get("type") : "video";
			if (type.equals("channel")) {
				list = filter("channel", e -> words(q.get("q"), e.getAttribute("title")));
				render = e -> searchItem("channel", "channelId", e.getAttribute("id"));
			} else if (type.equals("playlist")) {
				list = filter("playlist", e -> words(q.get("q"), e.getAttribute("title")));
				render = e -> searchItem("playlist", "playlistId", e.getAttribute("id"));
			} else {
				String channel = q.get("channelId"), related = q.get("relatedToVideoId");
				// relatedToVideoId is answered from the catalogue with other tracks of the same
				// artist or the same genre, leaving out the video itself, and an unknown id gets
				// 404; q and channelId still narrow the list.
				Element of = related == null ? null : find("track", "id", related);
				if (related != null && of == null) return null;
				list = filter("track", e -> !e.getAttribute("id").isEmpty() && words(q.get("q"), e.getAttribute("title"), channelTitle(e))
						&& (channel == null || channel.equals(e.getAttribute("channel")))
						&& (of == null || e != of && (of.getAttribute("artist").equals(e.getAttribute("artist")) || of.getAttribute("genre").equals(e.getAttribute("genre")))));
				render = e -> searchItem("video", "videoId", e.getAttribute("id"));
			}
		} else if (resource.equals("playlistItems")) {
			Element playlist = find("playlist", "id", q.get("playlistId"));
			// A private playlist is not found for a caller who does not own it (404 playlistNotFound).
			if (playlist == null || "true".equals(playlist.getAttribute("private"))) return null;
			List<String> ids = csv(playlist.getAttribute("tracks"));
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < ids.size(); i++) {
				items.add(obj("kind", "youtube#playlistItem", "id", playlist.getAttribute("id") + "_" + i, "snippet", obj("playlistId", playlist.getAttribute("id"),
						"position", i, "resourceId", obj("kind", "youtube#video", "videoId", ids.get(i)))));
			}
			return new Reply(JSON, page(kind, items, q).toString());
		} else {
			String type = resource.equals("videos") ? "track" : resource.equals("playlists") ? "playlist" : "channel";
			if (q.containsKey("id")) {
				list = new ArrayList<Element>();
				for (String id : csv(q.get("id"))) {
					Element e = find(type, "id", id);
					if (e != null) list.add(e);
				}
			} else {
				list = filter(type, e -> e.getAttribute("channel").equals(q.get("channelId")));
			}
			render = resource.equals("videos") ? e -> video(b, e) : resource.equals("playlists") ? e -> playlist(b, e) : e -> channel(b, e);
			if (q.containsKey("id")) return new Reply(JSON, obj("kind", kind, "pageInfo", obj("totalResults", list.size(), "resultsPerPage", list.size()), "items", arr(list, render)).toString());
		}
		List<Object> items = new ArrayList<Object>();
		for (Element e : list) items.add(render.apply(e));
		return new Reply(JSON, page(kind, items, q).toString());
	}

	/**
	 * Page tokens here are decimal offsets into the full list, not the real API's opaque strings:
	 * with 12 items and the default size 5, token 5 gives items 5 to 9 and nextPageToken 10, and a
	 * missing token or one that is not a number counts as 0. maxResults is not held to the API's
	 * range of 0 to 50.
	 */
	private static Raw page(String kind, List<Object> all, Map<String, String> q) {
		int size = q.containsKey("maxResults") ? parseInt(q.get("maxResults")) : PAGE;
		int from = Math.max(0, Math.min(all.size(), parseInt(q.get("pageToken")))), to = Math.min(all.size(), from + size);
		Raw info = obj("totalResults", all.size(), "resultsPerPage", size);
		// As the real API may, a full last page still carries a token; the page it asks for is empty.
		return to < all.size() || to - from == size ? obj("kind", kind, "nextPageToken", String.valueOf(to), "pageInfo", info, "items", arr(all.subList(from, to), o -> o))
				: obj("kind", kind, "pageInfo", info, "items", arr(all.subList(from, to), o -> o));
	}

	private static Raw searchItem(String kind, String key, String id) {
		return obj("kind", "youtube#searchResult", "id", obj("kind", "youtube#" + kind, key, id));
	}

	private static Raw video(String b, Element t) {
		// The duration has minutes and seconds only, so 3725 seconds gives PT62M5S, where the real
		// API writes PT1H2M5S.
		long d = parseInt(t.getAttribute("duration"));
		return obj("kind", "youtube#video", "id", t.getAttribute("id"),
				"snippet", obj("publishedAt", t.getAttribute("published"), "channelId", t.getAttribute("channel"), "title", t.getAttribute("title"),
						"channelTitle", channelTitle(t), "thumbnails", thumbs(b, "video_" + t.getAttribute("id"))),
				"contentDetails", obj("duration", "PT" + (d / 60) + "M" + (d % 60) + "S"),
				"statistics", obj("viewCount", t.getAttribute("views"), "likeCount", t.getAttribute("likes"), "dislikeCount", t.getAttribute("dislikes")));
	}

	private static Raw playlist(String b, Element p) {
		return obj("kind", "youtube#playlist", "id", p.getAttribute("id"),
				"snippet", obj("title", p.getAttribute("title"), "channelId", p.getAttribute("channel"), "channelTitle", channelTitle(p), "thumbnails", thumbs(b, "playlist_" + p.getAttribute("id"))),
				"contentDetails", obj("itemCount", csv(p.getAttribute("tracks")).size()),
				"status", obj("privacyStatus", "true".equals(p.getAttribute("private")) ? "private" : "public"));
	}

	private static Raw channel(String b, Element c) {
		return obj("kind", "youtube#channel", "id", c.getAttribute("id"),
				"snippet", obj("title", c.getAttribute("title"), "thumbnails", thumbs(b, "channel_" + c.getAttribute("id"))),
				"statistics", obj("subscriberCount", c.getAttribute("subscribers"), "videoCount", String.valueOf(filter("track", e -> e.getAttribute("channel").equals(c.getAttribute("id"))).size())));
	}

	private static Raw thumbs(String b, String key) {
		return obj("default", obj("url", img(b, key), "width", 120, "height", 90), "medium", obj("url", img(b, key + "_mq"), "width", 320, "height", 180));
	}

	private static String channelTitle(Element e) {
		Element c = find("channel", "id", e.getAttribute("channel"));
		return c == null ? "" : c.getAttribute("title");
	}

	/** JSONP as the YouTube suggest service sends it: window.google.ac.h(["q",[["text",0],...],{}]). */
	private static String suggestions(String q) {
		// Suggestions are catalogue strings that begin with the whole query, at most ten, in
		// catalogue order, not ranked by popularity as the real service ranks them.
		String query = q == null ? "" : q.toLowerCase().trim();
		Set<String> found = new LinkedHashSet<String>();
		for (Element t : children(catalogue, "track")) {
			String artist = artistName(t).toLowerCase(), song = t.getAttribute("song").toLowerCase();
			for (String s : new String[] { artist, artist + " " + song, song, t.getAttribute("title").toLowerCase() }) {
				if (found.size() < 10 && !s.trim().isEmpty() && s.startsWith(query)) found.add(s.trim());
			}
		}
		List<Object> entries = new ArrayList<Object>();
		for (String s : found) entries.add(new Raw("[" + quote(s) + ",0]"));
		return "window.google.ac.h([" + quote(query) + "," + arr(entries, o -> o) + ",{\"k\":1}])";
	}

	// ---------------------------------------------------------------- iTunes

	private static String itunes(String b, boolean search, Map<String, String> q) {
		String entity = q.containsKey("entity") ? q.get("entity") : "song";
		List<Object> results = new ArrayList<Object>();
		if (search) {
			String term = q.get("term");
			if (entity.equals("album")) {
				for (Element a : filter("album", e -> words(term, e.getAttribute("name"), name("artist", e.getAttribute("artist"))))) results.add(album(b, a));
			} else if (entity.equals("musicArtist")) {
				for (Element a : filter("artist", e -> words(term, e.getAttribute("name")))) results.add(artist(a));
			} else {
				for (Element t : filter("track", e -> !e.getAttribute("itunesId").isEmpty() && words(term, e.getAttribute("song"), artistName(e), name("album", e.getAttribute("album"))))) results.add(song(b, t));
			}
		} else {
			for (String id : csv(q.get("id"))) {
				Element artist = find("artist", "id", id), album = find("album", "id", id);
				if (artist != null) {
					String aid = artist.getAttribute("id");
					results.add(artist(artist));
					if (entity.equals("album")) {
						for (Element a : filter("album", e -> e.getAttribute("artist").equals(aid))) results.add(album(b, a));
					} else {
						for (Element t : filter("track", e -> !e.getAttribute("itunesId").isEmpty() && e.getAttribute("artist").equals(aid))) results.add(song(b, t));
					}
				} else if (album != null) {
					results.add(album(b, album));
					for (Element t : filter("track", e -> !e.getAttribute("itunesId").isEmpty() && e.getAttribute("album").equals(id))) results.add(song(b, t));
				}
			}
		}
		return obj("resultCount", results.size(), "results", arr(results, o -> o)).toString();
	}

	/**
	 * A chart lists every iTunes track of the nation, and of the genre unless genre is missing or
	 * 0, in catalogue order rather than by rank; topalbums keeps one entry per album, placed where
	 * that album's first track falls.
	 */
	private static String chart(String b, String cc, String what, String genre) {
		List<Element> tracks = filter("track", e -> !e.getAttribute("itunesId").isEmpty() && csv(e.getAttribute("nations")).contains(cc.toUpperCase())
				&& (genre == null || genre.equals("0") || genre.equals(e.getAttribute("genre"))));
		List<Object> results = new ArrayList<Object>();
		Set<String> albums = new LinkedHashSet<String>();
		for (Element t : tracks) {
			if (what.equals("topsongs")) {
				results.add(obj("id", t.getAttribute("itunesId"), "name", t.getAttribute("song"), "kind", "songs", "artistId", t.getAttribute("artist"), "artistName", artistName(t),
						"collectionId", t.getAttribute("album"), "collectionName", name("album", t.getAttribute("album")), "releaseDate", t.getAttribute("published").substring(0, 10),
						"artworkUrl100", img(b, "album_" + t.getAttribute("album")), "genres", arr(Arrays.asList(t), e -> obj("genreId", e.getAttribute("genre"), "name", genreName(e.getAttribute("genre"))))));
			} else if (albums.add(t.getAttribute("album"))) {
				Element a = find("album", "id", t.getAttribute("album"));
				results.add(obj("id", a.getAttribute("id"), "name", a.getAttribute("name"), "kind", "albums", "artistId", a.getAttribute("artist"), "artistName", name("artist", a.getAttribute("artist")),
						"releaseDate", a.getAttribute("released").substring(0, 10), "artworkUrl100", img(b, "album_" + a.getAttribute("id"))));
			}
		}
		return obj("feed", obj("title", what.equals("topsongs") ? "Top Songs" : "Top Albums", "country", cc.toLowerCase(), "results", arr(results, o -> o))).toString();
	}

	private static Raw song(String b, Element t) {
		Element album = find("album", "id", t.getAttribute("album"));
		return obj("wrapperType", "track", "kind", "song", "artistId", num(t.getAttribute("artist")), "collectionId", num(t.getAttribute("album")), "trackId", num(t.getAttribute("itunesId")),
				"artistName", artistName(t), "collectionName", album.getAttribute("name"), "trackName", t.getAttribute("song"),
				"artworkUrl100", img(b, "album_" + t.getAttribute("album")), "releaseDate", album.getAttribute("released"), "country", album.getAttribute("country"),
				"trackTimeMillis", parseInt(t.getAttribute("duration")) * 1000L, "primaryGenreName", genreName(t.getAttribute("genre")));
	}

	private static Raw album(String b, Element a) {
		return obj("wrapperType", "collection", "collectionType", "Album", "artistId", num(a.getAttribute("artist")), "collectionId", num(a.getAttribute("id")),
				"artistName", name("artist", a.getAttribute("artist")), "collectionName", a.getAttribute("name"), "artworkUrl100", img(b, "album_" + a.getAttribute("id")),
				"releaseDate", a.getAttribute("released"), "country", a.getAttribute("country"));
	}

	private static Raw artist(Element a) {
		return obj("wrapperType", "artist", "artistType", "Artist", "artistName", a.getAttribute("name"), "artistId", num(a.getAttribute("id")),
				"primaryGenreName", genreName(a.getAttribute("genre")));
	}

	// ---------------------------------------------------------------- Spotify

	private static Raw spotifyArtist(String b, Element a) {
		return obj("id", a.getAttribute("spotifyId"), "name", a.getAttribute("name"), "type", "artist", "genres", arr(Arrays.asList(genreName(a.getAttribute("genre"))), g -> g),
				"images", arr(Arrays.asList(a), e -> obj("url", img(b, "artist_" + e.getAttribute("id")), "width", 64, "height", 64)));
	}

	/**
	 * The answer is the artist's related attribute in its own order, where Spotify computes up to
	 * 20 related artists.
	 */
	private static Reply relatedArtists(String b, String spotifyId) {
		Element a = find("artist", "spotifyId", spotifyId);
		if (a == null) return null;
		List<Element> related = new ArrayList<Element>();
		for (String id : csv(a.getAttribute("related"))) related.add(find("artist", "id", id));
		return new Reply(JSON, obj("artists", arr(related, e -> spotifyArtist(b, e))).toString());
	}

	// ---------------------------------------------------------------- pages and media

	private static Reply watchPage(String b, String id) {
		Element t = id == null ? null : find("track", "id", id);
		String streams = t == null ? "[]" : arr(Arrays.asList("360", "720"), k -> obj("quality", k, "url", b + "/media/" + id + "-" + k + ".mp4")).toString();
		return new Reply(HTML, "<!DOCTYPE html><html><head><title>" + (t == null ? "Video unavailable" : esc(t.getAttribute("title"))) + "</title></head><body>"
				+ "<script id=\"streams\" type=\"application/json\">" + streams + "</script></body></html>");
	}

	private static String iframePage(Map<String, String> q) {
		return "<!DOCTYPE html><html><body style=\"margin:0;background:#000\"><video id=\"v\" style=\"width:100%;height:100%\" autoplay playsinline></video><script>\n"
				+ "var v = document.getElementById('v'), q = " + quote(q.containsKey("quality") ? q.get("quality") : "360p") + ";\n"
				+ "function send(a, r) { alert(JSON.stringify({ action: a, result: String(r) })); }\n"
				+ "function startVideo(id) { v.src = '/media/' + encodeURIComponent(id) + '-' + parseInt(q, 10) + '.mp4'; v.play(); }\n"
				+ "function stopVideo() { v.pause(); v.currentTime = 0; }\nfunction pauseVideo() { v.pause(); }\nfunction playVideo() { v.play(); }\n"
				+ "function seekTo(s) { v.currentTime = s; }\nfunction seekBackward() { v.currentTime = Math.max(0, v.currentTime - 10); }\nfunction seekForward() { v.currentTime += 10; }\n"
				+ "function setQuality(x) { q = x; send('getSelectedPlaybackQuality', q); }\n"
				+ "function getCurrentPosition() { return JSON.stringify({ action: 'getCurrentPosition', result: String(v.currentTime) }); }\n"
				+ "v.onloadedmetadata = function () { send('getDuration', Math.floor(v.duration)); send('getPlaybackQuality', '360p,720p'); send('getSelectedPlaybackQuality', q); };\n"
				+ "v.onplaying = function () { send('onPlayerStateChange', 'playing'); };\nv.onended = function () { send('onPlayerStateChange', 'ended'); };\n"
				+ "v.onerror = function () { send('onPlayerError', 'error'); };\n"
				+ "startVideo(" + quote(q.containsKey("videoId") ? q.get("videoId") : "") + "); send('onPlayerReady', 'true');\n</script></body></html>";
	}

	/**
	 * Every known track id gets the same video.mp4 bytes, whatever quality its name carries.
	 */
	private static Reply media(String id, String range) throws IOException {
		if (find("track", "id", id) == null) return null;
		byte[] all = Files.readAllBytes(new File(dataDir, "video.mp4").toPath());
		Reply r = new Reply("video/mp4", all);
		r.headers.put("Accept-Ranges", "bytes");
		Matcher m = range == null ? null : match("bytes=(\\d*)-(\\d*)", range.trim());
		if (m != null) {
			long from = m.group(1).isEmpty() ? Math.max(0, all.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
			long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(m.group(2)));
			if (from > 0 && mediaFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				r = new Reply(TEXT, "busy");
				r.status = 503;
				return r;
			}
			if (from >= all.length || from > to) {
				r = new Reply(TEXT, new byte[0]);
				r.status = 416;
				r.headers.put("Content-Range", "bytes */" + all.length);
				return r;
			}
			r.body = Arrays.copyOfRange(all, (int) from, (int) to + 1);
			r.status = 206;
			r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
		}
		return r;
	}

	private static Reply lyricsSearch(String q) {
		StringBuilder s = new StringBuilder("<!DOCTYPE html><html><body><ul>");
		for (Element t : filter("track", e -> !e.getAttribute("itunesId").isEmpty() && words(q, e.getAttribute("song"), artistName(e)))) {
			s.append("<li><a class=\"result\" href=\"/lyrics/song?id=").append(t.getAttribute("itunesId")).append("\">").append(esc(artistName(t) + " - " + t.getAttribute("song"))).append("</a></li>");
		}
		return new Reply(HTML, s.append("</ul></body></html>").toString());
	}

	private static Reply lyricsPage(String id) {
		Element t = id == null ? null : find("track", "itunesId", id);
		if (t == null) return null;
		String song = esc(t.getAttribute("song"));
		return new Reply(HTML, "<!DOCTYPE html><html><body><h1>" + song + "</h1><div id=\"lyrics\">" + song + ", " + song + "<br>"
				+ "sung by " + esc(artistName(t)) + " tonight<br>" + song + " again<br></div></body></html>");
	}

	/** A small solid PNG whose colour comes from the name. */
	private static synchronized byte[] png(String name) throws IOException {
		byte[] data = images.get(name);
		if (data == null) {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.8f);
			for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			images.put(name, data = out.toByteArray());
		}
		return data;
	}

	// ---------------------------------------------------------------- catalogue helpers

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	private static List<Element> filter(String tag, Predicate<Element> keep) {
		List<Element> list = children(catalogue, tag);
		list.removeIf(keep.negate());
		return list;
	}

	private static Element find(String tag, String attr, String value) {
		for (Element e : children(catalogue, tag)) if (e.getAttribute(attr).equals(value)) return e;
		return null;
	}

	private static String name(String tag, String id) {
		Element e = find(tag, "id", id);
		return e == null ? "" : e.getAttribute("name");
	}

	private static String artistName(Element track) {
		return name("artist", track.getAttribute("artist"));
	}

	private static String genreName(String code) {
		Element g = find("genre", "code", code);
		return g == null ? "" : g.getAttribute("name");
	}

	/** True when every word of the query occurs in the fields (ignoring case); an empty query matches all. */
	private static boolean words(String query, String... fields) {
		String text = String.join(" ", fields).toLowerCase();
		for (String w : (query == null ? "" : query.toLowerCase()).split("[^\\p{L}\\p{N}]+")) {
			if (!w.isEmpty() && !text.contains(w)) return false;
		}
		return true;
	}

	private static String img(String b, String key) {
		return b + "/img/" + key + ".png";
	}

	private static Matcher match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.matches() ? m : null;
	}

	private static List<String> csv(String text) {
		List<String> list = new ArrayList<String>();
		for (String s : (text == null ? "" : text).split(",")) if (!s.trim().isEmpty()) list.add(s.trim());
		return list;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Throwable e) {
			return 0;
		}
	}

	private static Object num(String s) {
		try {
			return Long.parseLong(s);
		} catch (Throwable e) {
			return s;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- minimal JSON writer

	private static final class Raw {
		final String json;

		Raw(String json) {
			this.json = json;
		}

		@Override
		public String toString() {
			return json;
		}
	}

	private static Raw obj(Object... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) s.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
		return new Raw(s.append('}').toString());
	}

	private static <T> Raw arr(List<T> items, Function<? super T, Object> render) {
		StringBuilder s = new StringBuilder("[");
		for (T item : items) s.append(s.length() > 1 ? "," : "").append(value(render.apply(item)));
		return new Raw(s.append(']').toString());
	}

	private static String value(Object v) {
		return v instanceof Raw || v instanceof Number || v instanceof Boolean ? v.toString() : quote(String.valueOf(v));
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c == '<' || c == '>') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}
