/*
 * Exercises the Broid framework against the app's own types: a SQLiteDao over MatchCode rows, a
 * PreferencesDao over Preference, request entries whose replies are parsed into VO objects, and
 * DownloadUtil fetching an update. Each request goes through Broid.http and is awaited with
 * waitFor. Waiting ends when the Reply callback has recorded either a parsed result or the part
 * that failed.
 */
package com.sydazo.broid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import cn.elrirel.wifigolfscorer.ScorerTestCase;
import cn.elrirel.wifigolfscorer.http.GetPlayerGroupEntry;
import cn.elrirel.wifigolfscorer.http.InitEntry;
import cn.elrirel.wifigolfscorer.json.GetPlayerGroupVo;
import cn.elrirel.wifigolfscorer.json.InitVo;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Preference;

import com.sydazo.broid.apkupdate.DownloadUtil;
import com.sydazo.broid.apkupdate.VersionEntry;
import com.sydazo.broid.apkupdate.VersionVo;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The Broid framework through the app's own tables, preferences, request entries and VOs. */
public class BroidTest extends ScorerTestCase {

	private static final String BASE = "http://www.scoring-host.example/pdainter_v201801/";

	/** What a request came back with. */
	private static class Reply<T> extends HttpCallback<T> {
		T result;
		Part part;
		boolean done;

		protected void onComplete(T result) {
			this.result = result;
			done = true;
		}

		protected void onError(Part part, Throwable tr) {
			this.part = part;
			done = true;
		}
	}

	/**
	 * Blocks until the reply has arrived and returns the same Reply, so callers read result or
	 * part straight off it.
	 */
	private static <T> Reply<T> send(Object entry, Reply<T> reply) {
		Broid.http(entry, reply);
		waitFor("the reply", () -> reply.done);
		return reply;
	}

	private static InitEntry init(String url, String code) {
		InitEntry entry = new InitEntry();
		entry.url = url;
		entry.match_code = code;
		return entry;
	}

	@Test
	public void sqliteDaoRoundTripWithWhereAndAutoKey() {
		SQLiteDao<MatchCode> dao = Broid.getSQLiteDao(MatchCode.class);
		MatchCode gc = new MatchCode(), hs = new MatchCode();
		gc.code = "GC1001";
		gc.url = "www.scoring-host.example";
		hs.code = "HS2002";
		// save returns the new row's key, 1 and then 2, and writes it back into the saved object's
		// id.
		assertEquals(1, dao.save(gc));
		assertEquals(2, dao.save(hs));
		assertEquals(2, hs.id);
		// A where clause with bound arguments finds only the matching row, with its stored fields.
		List<MatchCode> found = dao.get("code = ?", new Object[] { "GC1001" });
		assertEquals(1, found.size());
		assertEquals(1, found.get(0).id);
		assertEquals("www.scoring-host.example", found.get(0).url);
		hs.url = "clpga.wifigolf.com";
		// updByKey returns the number of rows updated, one, and getByKey reads the change back.
		assertEquals(1, dao.updByKey(hs));
		assertEquals("clpga.wifigolf.com", dao.getByKey(2).url);
		// Deleting by where removes one row; key 1 is then gone and the only remaining row is the
		// second.
		assertEquals(1, dao.del("code = ?", new Object[] { "GC1001" }));
		assertNull(dao.getByKey(1));
		assertEquals("HS2002", dao.get().get(0).code);
	}

	@Test
	public void preferenceDefaultsAndSave() {
		// A fresh Preference comes with its declared defaults: -1 for maxno and matchCodeId, "1"
		// for starthole and no userid.
		Preference p = Broid.getPreferencesDao(Preference.class).get();
		assertEquals("203.0.113.10", p.ip);
		assertEquals(-1, p.maxno);
		assertEquals("1", p.starthole);
		assertEquals(-1, p.matchCodeId);
		assertNull(p.userid);
		p.matchCodeId = 3;
		p.pdaMode = 4;
		p.userid = "w1";
		Broid.getPreferencesDao(Preference.class).save(p);
		// A separate PreferencesDao instance reads back what save stored, and starthole, left
		// alone, keeps its default.
		Preference q = new PreferencesDao<Preference>(RuntimeEnvironment.getApplication(), Preference.class).get();
		assertEquals(3, q.matchCodeId);
		assertEquals(4, q.pdaMode);
		assertEquals("w1", q.userid);
		assertEquals("1", q.starthole);
	}

	@Test
	public void repliesParsedIntoVoAndList() {
		// Each Reply is an anonymous subclass, so its type argument, InitVo or
		// List<GetPlayerGroupVo>, stays in the class's generic superclass where it can be read at
		// run time.
		InitVo vo = send(init(BASE + "init.php", "GC1001"), new Reply<InitVo>() {}).result;
		assertEquals(0, (int) vo.error);
		assertEquals("分组记分公开赛", vo.matchname);
		assertEquals(1, (int) vo.pdamode);
		assertEquals("1101", vo.roundid);
		GetPlayerGroupEntry entry = new GetPlayerGroupEntry();
		entry.url = BASE + "player_groupnew.php";
		entry.match_id = "HS2002";
		entry.round_id = "2201";
		// The list reply holds two groups; the second has id 202 and sequence 2, and the first has
		// three players.
		List<GetPlayerGroupVo> groups = send(entry, new Reply<List<GetPlayerGroupVo>>() {}).result;
		assertEquals(2, groups.size());
		assertEquals("202", groups.get(1).group_id);
		assertEquals("2", groups.get(1).gp_seq);
		assertEquals(3, groups.get(0).player.size());
		assertEquals("周杰", groups.get(0).player.get(0).name);
		assertEquals("2001", groups.get(0).player.get(0).id);
	}

	@Test
	public void failedRequestsReachOnError() throws Exception {
		// A missing page still returns a response, so the failure is reported as the RESPONSE part
		// with no result.
		Reply<InitVo> notFound = send(init(BASE + "nothing.php", "GC1001"), new Reply<InitVo>() {});
		assertEquals(HttpCallback.Part.RESPONSE, notFound.part);
		assertNull(notFound.result);
		int port;
		// Opening and closing a ServerSocket on port 0 yields a free port that nothing listens on,
		// so the connection fails and the REQUEST part is reported.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// 127.0.0.1 is not sent through the proxy: nothing listens there
		Reply<InitVo> refused = send(init("http://127.0.0.1:" + port + "/init.php", "GC1001"), new Reply<InitVo>() {});
		assertEquals(HttpCallback.Part.REQUEST, refused.part);
	}

	@Test
	public void downloadsUpdateInTwoRangedThreadsAfterPauseAndResume() throws Exception {
		VersionEntry entry = new VersionEntry();
		entry.url = "http://www.update-server.example" + VersionEntry.METHOD_URL;
		// Sending the app's own version code asks whether a newer one exists; isUpdate 1 says it
		// does and supplies the download address.
		entry.oldversioncode = Broid.mVersionCode;
		VersionVo version = send(entry, new Reply<VersionVo>() {}).result;
		assertEquals(1, version.isUpdate);
		byte[] served;
		// The file is read directly first so the threaded download can be compared with it byte
		// for byte.
		try (InputStream in = new URL(version.downloadUrl).openStream()) {
			served = in.readAllBytes();
		}
		Context app = RuntimeEnvironment.getApplication();
		DownloadUtil download = new DownloadUtil(2, app.getCacheDir().getPath(), "update.apk", version.downloadUrl, app);
		// A small array lets the anonymous listener record the size from downloadStart and count
		// downloadEnd calls, since it may only capture effectively final locals.
		final int[] sizeAndEnd = { -1, 0 };
		download.setOnDownloadListener(new DownloadUtil.OnDownloadListener() {
			public void downloadStart(int fileSize) {
				sizeAndEnd[0] = fileSize;
			}

			public void downloadProgress(int downloadedSize) {
			}

			public void downloadEnd() {
				sizeAndEnd[1]++;
			}
		});
		// Start, pause and start again exercises resume. The finished file must equal the served
		// bytes, 6144 of them, and no .tmp file may be left behind.
		download.start();
		download.pause();
		download.start();
		waitFor("the download", () -> sizeAndEnd[1] > 0);
		assertEquals(6144, sizeAndEnd[0]);
		assertArrayEquals(served, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
		assertFalse(new File(app.getCacheDir(), "update.apk.tmp").exists());
	}
}
