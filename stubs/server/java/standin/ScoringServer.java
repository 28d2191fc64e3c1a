/*
 * Stand-in for servers that can't be had here: the match scoring server (http://{match domain}/pdainter_v201801/*.php),
 * the update server (/api/appupdate/index.php/Home/getUpdateInfo and its apk), the accumulated points service
 * (/api/public/lcdintegral/lcd/alllist) and the referee call (/clpga/admin/android_pda_weixin/sendSMSwifi.php).
 * Not part of the app. It listens on 127.0.0.1 and answers by path whatever the Host, so that the JVM's
 * http.proxyHost/http.proxyPort can send the app's fixed host names to it. Every answer is computed from the data
 * file (stubs/server/matches.json) and what was sent since the start or the last reset().
 * Usage: java standin.ScoringServer <dataFile> <port>   (prints one line per request and every referee call)
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Model.Account;
import standin.Model.Group;
import standin.Model.Hole;
import standin.Model.Match;
import standin.Model.Player;

public class ScoringServer implements HttpHandler {

	private static final String BASE = "/pdainter_v201801/";

	private final File mDataFile;
	private final boolean mVerbose;
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private Model mModel;

	private ScoringServer(File dataFile, boolean verbose) throws IOException {
		mDataFile = dataFile;
		mVerbose = verbose;
		mModel = Model.load(dataFile);
	}

	/** Starts the stand-in on 127.0.0.1:port (0: any free port). */
	public static ScoringServer start(String dataFile, int port) throws IOException {
		return start(dataFile, port, false);
	}

	private static ScoringServer start(String dataFile, int port, boolean verbose) throws IOException {
		ScoringServer s = new ScoringServer(new File(dataFile), verbose);
		s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.mServer.createContext("/", s);
		s.mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		s.mServer.setExecutor(s.mExecutor);
		s.mServer.start();
		return s;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Reloads the data file and forgets everything that was sent. */
	public synchronized void reset() {
		try {
			mModel = Model.load(mDataFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java standin.ScoringServer <dataFile> <port>");
			System.exit(2);
		}
		ScoringServer s = start(args[0], Integer.parseInt(args[1]), true);
		System.out.println("stand-in scoring server on 127.0.0.1:" + s.port());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			Map<String, String> p = params(ex);
			String range = ex.getRequestHeaders().getFirst("Range");
			if (mVerbose) {
				System.out.println(ex.getRequestMethod() + " " + path + " " + p + (range == null ? "" : " Range: " + range));
			}
			Object reply;
			byte[] apk = null;
			synchronized (this) {
				reply = answer(path, p, ex);
				if (reply == null && path.equals("/" + mModel.apkPath)) {
					apk = mModel.apk;
				}
			}
			if (apk != null) {
				sendApk(ex, apk, range);
			} else if (reply == null) {
				send(ex, 404, "not found: " + path);
			} else {
				send(ex, 200, reply instanceof String ? (String) reply
						: JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, String.valueOf(e));
			} catch (IOException | RuntimeException ignored) {
				// the answer had begun
			}
		} finally {
			ex.close();
		}
	}

	private Object answer(String path, Map<String, String> p, HttpExchange ex) {
		String name = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
		Match m = mModel.match(p.get("match_id"));
		switch (name) {
		case "init.php":
			Match byCode = mModel.match(p.get("match_code"));
			return init(byCode != null && byCode.code.equals(p.get("match_code")) ? byCode : null);
		case "loginnew.php":
			return login(m, p);
		case "getcourseinfo.php":
			return courseInfo(m);
		case "player_groupnew.php":
			return groups(m, p.get("round_id"));
		case "getoneholescoremul_new.php":
			return holeScores(m, p);
		case "getoneholescorewmb.php":
			return wmbScores(m, p.get("round_id"));
		case "scoresave.php":
			return score(m, p, true);
		case "scoredel.php":
			return score(m, p, false);
		case "score_all.php":
			return rank(m, p.get("round_id"), p.get("group_id"));
		case "score_wmb.php":
			return wmbRank(m);
		case "hole_by_hole.php":
			return holeByHole(m, p.get("round_id"), p.get("player_id"));
		case "player_nogroup.php":
			return noGroup(m);
		case "player_nogroup_add.php":
			return changePlayer(m, p);
		case "player_del.php":
			return removePlayer(m, p.get("player_id"));
		case "player_addnew.php":
			return addPlayer(m, p.get("player_name"));
		case "scorepercode.php":
			return playerByCode(mModel.match(p.get("mt_id")), p.get("per_code"));
		case "playerdaily.php":
			return daily(m, p.get("pl_id"), p.get("method"));
		case "permatch.php":
			return personalMatch(p);
		case "/api/public/lcdintegral/lcd/alllist":
			return accumulate(p.get("mtid"), p.get("gpid"));
		case "/api/appupdate/index.php/Home/getUpdateInfo":
			return version(p.get("oldversioncode"), ex);
		case "/clpga/admin/android_pda_weixin/sendSMSwifi.php":
			return call("hole=" + p.get("hole") + " place=" + p.get("place") + " group=" + p.get("ginfo"), "result", 1);
		case "referee/putcallreferee1.php":
		case "/referee/putcallreferee1.php":
			return call("hole=" + p.get("hole") + " place=" + p.get("position") + " name=" + p.get("name")
					+ " match=" + p.get("matchid"), null, null);
		case "referee/getrefereephoneno.php":
		case "/referee/getrefereephoneno.php":
			List<Object> tels = new ArrayList<Object>();
			for (String t : mModel.referees) {
				tels.add(map("tel", t));
			}
			return tels;
		default:
			return null;
		}
	}

	// ---- match, login ----

	private Object init(Match m) {
		if (m == null) {
			return map("error", 1);
		}
		LocalDate today = LocalDate.now();
		if (LocalDate.parse(m.end).isBefore(today)) {
			return map("error", 2);
		}
		if (LocalDate.parse(m.start).isAfter(today)) {
			return map("error", 3);
		}
		return map("matchid", m.id, "matchname", m.name, "matchstartdate", m.start, "matchenddate", m.end,
				"matchtype", m.type, "pdamode", m.pdamode, "matchscoremode", m.scoremode, "roundid", m.round, "error", 0);
	}

	private Object login(Match m, Map<String, String> p) {
		Account a = null;
		for (Account x : m == null ? Collections.<Account>emptyList() : m.accounts) {
			if (x.user.equals(p.get("user"))) {
				a = x;
			}
		}
		if (a == null) {
			return map("error", 1);
		}
		if (!a.password.equals(p.get("pwd"))) {
			return map("error", 2);
		}
		Group g = m.group(a.group);
		List<Object> holes = new ArrayList<Object>();
		for (Hole h : m.holes) {
			boolean scored = m.pdamode == 1 || m.pdamode == 4 || a.holes.contains(h.id);
			if (scored && !(m.pdamode == 2 && !holes.isEmpty())) {
				holes.add(map("id", h.id, "par", h.par, "type", h.type, "round", h.round));
			}
		}
		String start = g != null ? g.starthole
				: holes.isEmpty() ? "1" : String.valueOf(((Map<?, ?>) holes.get(0)).get("id"));
		Map<String, Object> r = map("error", 0, "userid", a.user, "gpid", g == null ? "" : g.id,
				"gpseq", g == null ? "" : g.seq, "starthole", start, "maxno", m.maxno, "hole", holes);
		if (m.pdamode == 1) {
			r.put("player", playerRows(m, g == null ? Collections.<Player>emptyList() : g.players, m.round, false));
		} else if (m.pdamode == 4) {
			r.put("player", playerRows(m, m.grouped(), m.round, true));
		}
		return r;
	}

	/** LoginVo.Player rows; with the score of the round's hole for pda mode 4 */
	private static List<Object> playerRows(Match m, List<Player> players, String round, boolean wmb) {
		Hole h = wmb ? roundHole(m, round) : null;
		List<Object> list = new ArrayList<Object>();
		for (Player x : players) {
			Map<String, Object> row = map("id", x.id, "name", x.name, "gpid", x.group == null ? "" : x.group.id,
					"seq", x.group == null ? "" : x.group.seq, "line", x.line, "topar", m.topar(x, round));
			if (wmb) {
				Integer s = h == null ? null : m.score(h, round, x);
				row.put("score", s == null ? "" : String.valueOf(s));
			}
			list.add(row);
		}
		return list;
	}

	private static Hole roundHole(Match m, String round) {
		for (Hole h : m.holes) {
			if (h.round != null && h.round.equals(Model.empty(round) ? m.round : round)) {
				return h;
			}
		}
		return null;
	}

	private static Object courseInfo(Match m) {
		Map<String, Object> r = map();
		for (int i = 0; m != null && i < m.holes.size(); i++) {
			r.put("hole" + (i + 1), map("par", m.holes.get(i).par, "yards", m.holes.get(i).yards));
		}
		return r;
	}

	// ---- groups and scores ----

	private static Object groups(Match m, String round) {
		List<Object> list = new ArrayList<Object>();
		for (Group g : m == null ? Collections.<Group>emptyList() : m.sortedGroups()) {
			List<Object> players = new ArrayList<Object>();
			for (Player x : g.players) {
				players.add(map("id", x.id, "name", x.name, "topar", m.topar(x, round)));
			}
			list.add(map("group_id", g.id, "gp_seq", g.seq, "player", players));
		}
		return list;
	}

	/** the scored holes of a player (pid), else of a group's players (group_id), else of every grouped player; hole_id narrows */
	private static Object holeScores(Match m, Map<String, String> p) {
		List<Object> list = new ArrayList<Object>();
		if (m == null) {
			return list;
		}
		String round = p.get("round_id");
		String holeId = p.get("hole_id");
		List<Player> players = m.grouped();
		if (!Model.empty(p.get("pid"))) {
			Player x = m.players.get(p.get("pid"));
			players = x == null ? Collections.<Player>emptyList() : Arrays.asList(x);
		} else if (!Model.empty(p.get("group_id"))) {
			Group g = m.group(p.get("group_id"));
			players = g == null ? Collections.<Player>emptyList() : g.players;
		}
		for (Player x : players) {
			for (Hole h : m.holes) {
				Integer s = m.score(h, round, x);
				if (s != null && (Model.empty(holeId) || holeId.equals(String.valueOf(h.id)))) {
					list.add(map("hole_id", String.valueOf(h.id), "group_id", x.group == null ? "" : x.group.id,
							"player_id", x.id, "player_name", x.name, "score", String.valueOf(s), "topar", m.topar(x, round)));
				}
			}
		}
		return list;
	}

	private static Object wmbScores(Match m, String round) {
		List<Object> list = new ArrayList<Object>();
		if (m != null) {
			for (Object row : playerRows(m, m.grouped(), Model.empty(round) ? m.round : round, true)) {
				list.add(row);
			}
		}
		return list;
	}

	/** scoresave.php / scoredel.php; player_id may list several ids ("4001,4002": a pda mode 4 group playing one ball) */
	private static Object score(Match m, Map<String, String> p, boolean save) {
		String round = p.get("round_id");
		Hole h = m == null ? null : m.hole(p.get("hole_id"), round);
		List<Player> players = new ArrayList<Player>();
		for (String id : Model.str(p.get("player_id")).split(",")) {
			players.add(m == null ? null : m.players.get(id.trim()));
		}
		Integer s = null;
		try {
			s = save ? Integer.valueOf(p.get("score").trim()) : null;
		} catch (Exception e) {
			return map("result", 0);
		}
		if (h == null || players.contains(null) || save && s < 1) {
			return map("result", 0);
		}
		for (Player x : players) {
			if (save) {
				m.scores.put(m.key(h, round, x), s);
			} else {
				m.scores.remove(m.key(h, round, x));
			}
		}
		return map("result", 1, "topar", m.topar(players.get(0), round));
	}

	// ---- ranks ----

	/** positions with ties ("1", "T2", "T2", "4") of the sorted values; "" where a value is null */
	private static List<String> positions(List<Integer> sorted) {
		List<String> pos = new ArrayList<String>();
		for (Integer v : sorted) {
			if (v == null) {
				pos.add("");
				continue;
			}
			int rank = 1 + (int) sorted.stream().filter(o -> o != null && o < v).count();
			boolean tie = sorted.stream().filter(o -> v.equals(o)).count() > 1;
			pos.add((tie ? "T" : "") + rank);
		}
		return pos;
	}

	private static Object rank(Match m, String round, String groupId) {
		List<Object> rows = new ArrayList<Object>();
		int pinned = 0;
		if (m != null) {
			List<Player> all = new ArrayList<Player>(m.grouped());
			for (Player x : m.players.values()) {
				if (x.group == null && m.tally(x, round)[2] > 0) {
					all.add(x);
				}
			}
			all.sort(Comparator.comparingInt((Player x) -> {
				int[] t = m.tally(x, round);
				return t[2] == 0 ? Integer.MAX_VALUE : t[0];
			}).thenComparing(x -> x.name));
			List<Integer> values = new ArrayList<Integer>();
			for (Player x : all) {
				int[] t = m.tally(x, round);
				values.add(t[2] == 0 ? null : t[0]);
			}
			List<String> pos = positions(values);
			Map<Player, Object> byPlayer = new LinkedHashMap<Player, Object>();
			for (int i = 0; i < all.size(); i++) {
				Player x = all.get(i);
				int[] t = m.tally(x, round);
				String thru = t[2] == 0 ? "" : t[2] == m.holes.size() ? "F" : String.valueOf(t[2]);
				byPlayer.put(x, map("id", x.id, "value", Arrays.asList(pos.get(i), x.name, thru, m.topar(x, round))));
			}
			Group g = m.group(groupId);
			for (Player x : g == null ? Collections.<Player>emptyList() : g.players) {
				rows.add(byPlayer.get(x));
				pinned++;
			}
			rows.addAll(byPlayer.values());
		}
		return map("lineno", pinned, "display", pinned > 0 ? 1 : 0, "rows", rows.size(),
				"cols", Arrays.asList("POS", "PLAYER", "THRU", "TOPAR"), "player", rows);
	}

	/** pda mode 4: one entry per group (its players play one ball), promoted (JINJI) down to the data's cut position */
	private static Object wmbRank(Match m) {
		List<Object> in = new ArrayList<Object>();
		List<Object> out = new ArrayList<Object>();
		List<Group> groups = new ArrayList<Group>();
		for (Group g : m == null ? Collections.<Group>emptyList() : m.sortedGroups()) {
			if (!g.players.isEmpty()) {
				groups.add(g);
			}
		}
		groups.sort(Comparator.comparingInt(g -> {
			int[] t = m.tally(g.players.get(0), null);
			return t[2] == 0 ? Integer.MAX_VALUE : t[0];
		}));
		List<Integer> values = new ArrayList<Integer>();
		for (Group g : groups) {
			int[] t = m.tally(g.players.get(0), null);
			values.add(t[2] == 0 ? null : t[0]);
		}
		List<String> pos = positions(values);
		for (int i = 0; i < groups.size(); i++) {
			StringBuilder names = new StringBuilder();
			for (Player x : groups.get(i).players) {
				names.append(names.length() == 0 ? "" : "/").append(x.name);
			}
			String p = pos.get(i);
			boolean promoted = !p.isEmpty() && Integer.parseInt(p.replace("T", "")) <= m.cut;
			(promoted ? in : out).add(map("player", names.toString(),
					"total", m.topar(groups.get(i).players.get(0), null), "pos", p));
		}
		return map("JINJI", in, "WEIJINJI", out);
	}

	private static Object holeByHole(Match m, String round, String playerId) {
		Player x = m == null ? null : m.players.get(playerId);
		if (x == null) {
			return "";
		}
		Map<String, Object> r = map("name", x.name, "topar", m.topar(x, round));
		int out = 0, in = 0, counted = 0;
		for (int i = 1; i <= 18; i++) {
			r.put("h" + i, "");
		}
		for (Hole h : m.holes) {
			Integer s = m.score(h, round, x);
			if (s != null && h.id >= 1 && h.id <= 18) {
				r.put("h" + h.id, String.valueOf(s));
				if (s != 99) {
					counted++;
					if (h.id <= 9) {
						out += s;
					} else {
						in += s;
					}
				}
			}
		}
		r.put("out", out);
		r.put("in", in);
		r.put("total", counted == 0 ? "" : String.valueOf(out + in));
		return r;
	}

	// ---- players ----

	private static Map<String, Object> noGroupRow(Player x) {
		return map("pl_id", x.id, "name", x.name, "cardno", x.cardno, "firstletter", x.firstletter, "psx", x.psx,
				"group", x.group == null ? "0" : "1");
	}

	/** the players in no group, keyed by first letter */
	private static Object noGroup(Match m) {
		Map<String, List<Object>> byLetter = new TreeMap<String, List<Object>>();
		for (Player x : m == null ? Collections.<Player>emptyList() : m.players.values()) {
			if (x.group == null) {
				byLetter.computeIfAbsent(x.firstletter, k -> new ArrayList<Object>()).add(noGroupRow(x));
			}
		}
		return byLetter;
	}

	/** puts player_nid on the group's line: in place of player_oid if that one is in the group (who then goes to no group) */
	private static Object changePlayer(Match m, Map<String, String> p) {
		Group g = m == null ? null : m.group(p.get("group_id"));
		Player n = m == null ? null : m.players.get(p.get("player_nid"));
		if (g == null || n == null) {
			return map("result", 0);
		}
		Player o = m.players.get(Model.str(p.get("player_oid")));
		String line = null;
		if (o != null && o != n && o.group == g) {
			line = o.line;
			g.players.remove(o);
			o.group = null;
			o.line = "";
		}
		if (n.group != null) {
			if (n.group == g && line == null) {
				line = n.line;
			}
			n.group.players.remove(n);
		}
		line = line != null ? line : free(g, Model.str(p.get("group_line")).trim());
		n.group = g;
		n.line = line;
		g.players.add(n);
		m.sortLines(g);
		return map("gpid", g.id, "gpseq", g.seq, "result", 1);
	}

	/** the line asked for if no one is on it, else the lowest free one */
	private static String free(Group g, String line) {
		for (int i = 0; ; i++) {
			String l = i == 0 ? line : String.valueOf(i);
			boolean taken = l.isEmpty();
			for (Player x : g.players) {
				taken |= x.line.equals(l);
			}
			if (!taken) {
				return l;
			}
		}
	}

	private static Object removePlayer(Match m, String playerId) {
		Player x = m == null ? null : m.players.get(playerId);
		if (x == null || x.group == null) {
			return "0";
		}
		x.group.players.remove(x);
		x.group = null;
		x.line = "";
		return map("result", 1);
	}

	private Object addPlayer(Match m, String name) {
		name = Model.str(name).trim();
		if (m == null || name.isEmpty()) {
			return map("result", "0");
		}
		for (Player x : m.players.values()) {
			if (x.name.equals(name)) {
				return map("result", "2");
			}
		}
		Player x = Model.named(String.valueOf(mModel.nextId++), name);
		m.players.put(x.id, x);
		return map("player_id", x.id, "result", "1");
	}

	private static Player byCode(Match m, String code) {
		for (Player x : m == null || code == null ? Collections.<Player>emptyList() : m.players.values()) {
			if (code.equalsIgnoreCase(x.cardno) || code.equals(x.id)) {
				return x;
			}
		}
		return null;
	}

	private static Object playerByCode(Match m, String code) {
		Player x = byCode(m, code);
		return x == null ? map() : noGroupRow(x);
	}

	private static Object daily(Match m, String playerId, String method) {
		Player x = m == null ? null : m.players.get(playerId);
		if (x == null) {
			return map("result", 0);
		}
		if ("save".equals(method)) {
			m.daily.add(x.id);
		}
		return map("result", m.daily.contains(x.id) ? 1 : 0);
	}

	/** a one-day personal match (pda mode 1, the data's course) for the player with that code; its scorer: user and password = the code */
	private Object personalMatch(Map<String, String> p) {
		String code = p.get("per_code");
		Player src = null;
		for (Match x : mModel.matches) {
			src = src == null ? byCode(x, code) : src;
		}
		if (src == null) {
			return map("matchid", "", "matchcode", "");
		}
		Match m = new Match();
		m.id = String.valueOf(mModel.nextId++);
		m.code = "PM" + m.id;
		m.name = src.name + " 个人赛 (" + p.get("latitude") + ", " + p.get("longitude") + ")";
		m.type = "OTH";
		m.pdamode = 1;
		m.scoremode = "BDS";
		m.start = m.end = LocalDate.now().toString();
		m.round = m.id + "01";
		m.maxno = 4;
		m.holes = mModel.copyCourse();
		Group g = new Group();
		g.id = m.id + "1";
		g.seq = "1";
		g.starthole = "1";
		Player x = Model.named(src.id, src.name);
		x.cardno = src.cardno;
		x.line = "1";
		x.group = g;
		g.players.add(x);
		m.groups.add(g);
		m.players.put(x.id, x);
		Account a = new Account();
		a.user = code;
		a.password = code;
		a.group = g.id;
		m.accounts.add(a);
		mModel.matches.add(m);
		return map("matchid", m.id, "matchcode", m.code);
	}

	// ---- other services ----

	/** mtid: the match code without its first two letters */
	private Object accumulate(String mtid, String gpid) {
		Match m = null;
		for (Match x : mModel.matches) {
			if (x.code.length() > 2 && x.code.substring(2).equals(mtid) || x.id.equals(mtid)) {
				m = x;
			}
		}
		List<Object> gp = new ArrayList<Object>();
		List<Object> rest = new ArrayList<Object>();
		if (m == null) {
			return map("status", "N", "data", map("gpplayers", gp, "players", rest));
		}
		List<Player> ranked = new ArrayList<Player>();
		for (Player x : m.players.values()) {
			if (mModel.points.containsKey(x.id) && Model.num(x.id) != Integer.MAX_VALUE) {
				ranked.add(x);
			}
		}
		ranked.sort(Comparator.comparingInt((Player x) -> -mModel.points.get(x.id)).thenComparing(x -> x.id));
		Group g = m.group(gpid);
		for (Player x : g == null ? Collections.<Player>emptyList() : g.players) {
			gp.add(pointsRow(x, ranked));
		}
		for (Player x : ranked) {
			if (x.group != g || g == null) {
				rest.add(pointsRow(x, ranked));
			}
		}
		return map("status", "Y", "data", map("gpplayers", gp, "players", rest));
	}

	private Map<String, Object> pointsRow(Player x, List<Player> ranked) {
		Integer pts = mModel.points.get(x.id);
		String rank = "";
		if (pts != null) {
			rank = String.valueOf(1 + ranked.stream().filter(o -> mModel.points.get(o.id) > pts).count());
		}
		return map("pl_id", Model.num(x.id) == Integer.MAX_VALUE ? null : Model.num(x.id), "pl_name", x.name,
				"rank", rank, "sumpoint", String.valueOf(pts == null ? 0 : pts));
	}

	private Object version(String oldVersionCode, HttpExchange ex) {
		String latest = Model.str(mModel.version.getString("versionCode"));
		int old = Model.num(Model.str(oldVersionCode));
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
				: ex.getRequestHeaders().getFirst("Host");
		return map("versionCode", latest, "isUpdate", (old == Integer.MAX_VALUE ? 0 : old) < Model.num(latest) ? 1 : 0,
				"isForce", Model.str(mModel.version.getString("isForce")),
				"updateContent", Model.str(mModel.version.getString("updateContent")),
				"downloadUrl", "http://" + host + "/" + mModel.apkPath);
	}

	private Object call(String what, String key, Object value) {
		int n = ++mModel.calls;
		System.out.println("REFEREE CALL #" + n + " " + what);
		return key == null ? map("id", String.valueOf(n)) : map(key, value, "id", String.valueOf(n));
	}

	// ---- http ----

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(i < 0 ? "" : kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		boolean json = body.startsWith("{") || body.startsWith("[");
		ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=UTF-8");
		write(ex, code, b, 0, b.length);
	}

	/** the apk, whole (200) or the one byte range asked for (206 with exactly those bytes) */
	private static void sendApk(HttpExchange ex, byte[] apk, String range) throws IOException {
		int from = 0, to = apk.length - 1, code = 200;
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.trim().startsWith("bytes=")) {
			String[] r = range.trim().substring(6).split("-", 2);
			try {
				if (r[0].trim().isEmpty()) {
					from = Math.max(0, apk.length - Integer.parseInt(r[1].trim()));
				} else {
					from = Integer.parseInt(r[0].trim());
					to = r.length < 2 || r[1].trim().isEmpty() ? to : Math.min(to, Integer.parseInt(r[1].trim()));
				}
			} catch (NumberFormatException e) {
				from = apk.length;
			}
			if (from > to || from >= apk.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
		}
		write(ex, code, apk, from, to - from + 1);
	}

	private static void write(HttpExchange ex, int code, byte[] b, int off, int len) throws IOException {
		if ("HEAD".equalsIgnoreCase(ex.getRequestMethod()) || len == 0) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, len);
		OutputStream out = ex.getResponseBody();
		out.write(b, off, len);
		out.close();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}
}
