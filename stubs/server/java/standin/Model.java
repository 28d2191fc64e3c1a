/*
 * Stand-in for the servers the app calls, which can't be had here (see ScoringServer): the matches read
 * from the data file, and everything the app sends (scores, group changes, new players, ...) kept in memory.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Model {

	static class Hole {
		int id, par, yards;
		String type = "", round; // round: set for pda mode 4 only (one hole per round)
	}

	static class Player {
		String id, name, line = "", cardno = "", firstletter = "", psx = "";
		Group group; // null: in no group
	}

	static class Group {
		String id, seq, starthole;
		final List<Player> players = new ArrayList<Player>();
	}

	static class Account {
		String user, password, group;
		final List<Integer> holes = new ArrayList<Integer>();
	}

	static class Match {
		String id, code, name, type, scoremode, start, end, round;
		int pdamode, maxno, cut;
		List<Hole> holes = new ArrayList<Hole>();
		final List<Group> groups = new ArrayList<Group>();
		final Map<String, Player> players = new LinkedHashMap<String, Player>();
		final List<Account> accounts = new ArrayList<Account>();
		final Set<String> daily = new HashSet<String>();
		final Map<String, Integer> scores = new HashMap<String, Integer>(); // "round|hole|player" -> strokes

		Group group(String id) {
			for (Group g : groups) {
				if (g.id.equals(id)) {
					return g;
				}
			}
			return null;
		}

		/** the hole with this id (in pda mode 4: of that round, when a round is given) */
		Hole hole(String id, String round) {
			for (Hole h : holes) {
				if (String.valueOf(h.id).equals(id) && (h.round == null || empty(round) || h.round.equals(round))) {
					return h;
				}
			}
			return null;
		}

		List<Group> sortedGroups() {
			List<Group> list = new ArrayList<Group>(groups);
			list.sort(Comparator.comparingInt((Group g) -> num(g.seq)).thenComparing(g -> g.seq));
			return list;
		}

		/** the players of all groups, by group seq then line */
		List<Player> grouped() {
			List<Player> list = new ArrayList<Player>();
			for (Group g : sortedGroups()) {
				list.addAll(g.players);
			}
			return list;
		}

		String roundOf(Hole h, String round) {
			return h.round != null ? h.round : empty(round) ? this.round : round;
		}

		String key(Hole h, String round, Player p) {
			return roundOf(h, round) + "|" + h.id + "|" + p.id;
		}

		Integer score(Hole h, String round, Player p) {
			return scores.get(key(h, round, p));
		}

		/** {strokes over par, strokes, holes counted} over the scored holes of the round (every round in mode 4); 99 is left out */
		int[] tally(Player p, String round) {
			int[] t = new int[3];
			for (Hole h : holes) {
				Integer s = score(h, round, p);
				if (s != null && s != 99) {
					t[0] += s - h.par;
					t[1] += s;
					t[2]++;
				}
			}
			return t;
		}

		/** "" while no hole is scored, else the strokes over par ("-2", "0", "3") */
		String topar(Player p, String round) {
			int[] t = tally(p, round);
			return t[2] == 0 ? "" : String.valueOf(t[0]);
		}

		void sortLines(Group g) {
			g.players.sort(Comparator.comparingInt(p -> num(p.line)));
		}
	}

	final List<Match> matches = new ArrayList<Match>();
	final Map<String, Integer> points = new HashMap<String, Integer>();
	final List<String> referees = new ArrayList<String>();
	final List<Hole> course;
	final JSONObject version;
	final String apkPath;
	final byte[] apk;
	int nextId;
	int calls;

	private Model(JSONObject root, File dir) throws IOException {
		course = holes(arr(root, "course"));
		for (Object o : arr(root, "matches")) {
			matches.add(match((JSONObject) o));
		}
		JSONObject pts = root.getJSONObject("points");
		if (pts != null) {
			for (String k : pts.keySet()) {
				points.put(k, pts.getIntValue(k));
			}
		}
		for (Object o : arr(root, "referees")) {
			referees.add(String.valueOf(o));
		}
		version = root.getJSONObject("version") == null ? new JSONObject() : root.getJSONObject("version");
		apkPath = version.getString("apk") == null ? "apk/update.apk" : version.getString("apk");
		File file = new File(dir, apkPath);
		apk = file.isFile() ? Files.readAllBytes(file.toPath()) : placeholderApk(version.containsKey("apkSize") ? version.getIntValue("apkSize") : 4096);
		for (Match m : matches) {
			nextId = Math.max(nextId, num(m.id) == Integer.MAX_VALUE ? 0 : num(m.id));
			for (String id : m.players.keySet()) {
				nextId = Math.max(nextId, num(id) == Integer.MAX_VALUE ? 0 : num(id));
			}
		}
		nextId++;
	}

	static Model load(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return new Model(JSON.parseObject(text), file.getAbsoluteFile().getParentFile());
	}

	private Match match(JSONObject o) {
		Match m = new Match();
		m.id = o.getString("id");
		m.code = o.getString("code");
		m.name = o.getString("name");
		m.type = o.getString("type");
		m.pdamode = o.getIntValue("pdamode");
		m.scoremode = o.getString("scoremode");
		m.start = o.getString("start");
		m.end = o.getString("end");
		m.round = o.getString("round");
		m.maxno = o.containsKey("maxno") ? o.getIntValue("maxno") : 4;
		m.cut = o.getIntValue("cut");
		m.holes = "course".equals(o.get("holes")) ? copyCourse() : holes(arr(o, "holes"));
		for (Object go : arr(o, "groups")) {
			JSONObject j = (JSONObject) go;
			Group g = new Group();
			g.id = j.getString("id");
			g.seq = j.getString("seq");
			g.starthole = j.getString("starthole") == null ? "1" : j.getString("starthole");
			for (Object po : arr(j, "players")) {
				Player p = player((JSONObject) po);
				p.group = g;
				g.players.add(p);
				m.players.put(p.id, p);
			}
			m.sortLines(g);
			m.groups.add(g);
		}
		for (Object po : arr(o, "nogroup")) {
			Player p = player((JSONObject) po);
			m.players.put(p.id, p);
		}
		for (Object ao : arr(o, "accounts")) {
			JSONObject j = (JSONObject) ao;
			Account a = new Account();
			a.user = j.getString("user");
			a.password = j.getString("password");
			a.group = j.getString("group");
			if (j.containsKey("hole")) {
				a.holes.add(j.getIntValue("hole"));
			}
			for (Object h : arr(j, "holes")) {
				a.holes.add(((Number) h).intValue());
			}
			m.accounts.add(a);
		}
		for (Object d : arr(o, "daily")) {
			m.daily.add(String.valueOf(d));
		}
		return m;
	}

	List<Hole> copyCourse() {
		List<Hole> list = new ArrayList<Hole>();
		for (Hole c : course) {
			Hole h = new Hole();
			h.id = c.id;
			h.par = c.par;
			h.yards = c.yards;
			h.type = c.type;
			list.add(h);
		}
		return list;
	}

	private static List<Hole> holes(JSONArray a) {
		List<Hole> list = new ArrayList<Hole>();
		for (Object o : a) {
			JSONObject j = (JSONObject) o;
			Hole h = new Hole();
			h.id = j.getIntValue("id");
			h.par = j.getIntValue("par");
			h.yards = j.getIntValue("yards");
			h.type = j.getString("type") == null ? "" : j.getString("type");
			h.round = j.getString("round");
			list.add(h);
		}
		return list;
	}

	private static Player player(JSONObject j) {
		Player p = named(j.getString("id"), j.getString("name"));
		p.line = str(j.getString("line"));
		p.cardno = str(j.getString("cardno"));
		if (j.getString("firstletter") != null) {
			p.firstletter = j.getString("firstletter");
		}
		if (j.getString("psx") != null) {
			p.psx = j.getString("psx");
		}
		return p;
	}

	/** a player with first letter and pinyin initials worked out from the name */
	static Player named(String id, String name) {
		Player p = new Player();
		p.id = id;
		p.name = str(name);
		StringBuilder psx = new StringBuilder();
		for (int i = 0; i < p.name.length(); i++) {
			char c = p.name.charAt(i);
			String[] py = c > 128 ? PinyinHelper.toHanyuPinyinStringArray(c) : null;
			if (py != null && py.length > 0) {
				psx.append(py[0].charAt(0));
			} else if (Character.isLetter(c) && (i == 0 || p.name.charAt(i - 1) == ' ')) {
				psx.append(Character.toLowerCase(c));
			}
		}
		p.psx = psx.toString();
		p.firstletter = psx.length() == 0 ? "#" : psx.substring(0, 1).toUpperCase();
		return p;
	}

	/** some bytes standing for the update's apk (no binary is kept in the repository) */
	private static byte[] placeholderApk(int size) {
		byte[] b = new byte[size];
		byte[] head = "PK\u0003\u0004WifiGolfScorer placeholder apk\n".getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < size; i++) {
			b[i] = i < head.length ? head[i] : (byte) (i * 31 + 7);
		}
		return b;
	}

	Match match(String codeOrId) {
		for (Match m : matches) {
			if (m.code.equals(codeOrId) || m.id.equals(codeOrId)) {
				return m;
			}
		}
		return null;
	}

	static JSONArray arr(JSONObject o, String key) {
		JSONArray a = o.getJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	static String str(String s) {
		return s == null ? "" : s;
	}
}
