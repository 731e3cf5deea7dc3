/*
 * Tests a downloader that installs jars into lib from list files, each line being an MD5 value and
 * a jar name, and from URL files naming a zip and a jar. Both are served by a local HttpServer
 * over the files map, which records every requested path in requests. Each test writes fresh list
 * files and lib contents, then either drives the window opened by main() or runs the worker thread
 * directly through runThread. Afterwards it checks the lib contents, the request log and the
 * message text.
 */
package net.ch2.pc8.imouto.jardownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * JARダウンローダのテスト。作業ディレクトリ(target/work)にlibとリストファイルを用意し、
 * テスト内のHTTPサーバからダウンロードさせる。
 */
public class ImoutoDesktopJavaJarDownloaderTest {

	/** Jenaアーカイブに入れるjarの中身。 */
	private static final byte[] A_JAR = "a-jar".getBytes(StandardCharsets.UTF_8);

	/** Jenaアーカイブに入れるもう一つのjarの中身。 */
	private static final byte[] B_JAR = "b-jar".getBytes(StandardCharsets.UTF_8);

	/** Groovyのjarの中身。 */
	private static final byte[] GROOVY_JAR = "groovy-jar".getBytes(StandardCharsets.UTF_8);

	/** 作業ディレクトリに作るもの。後片付けで削除する。 */
	private static final String[] CREATED = {
		"lib", "####download####", "jena.txt", "groovy.txt", "jenaurl.txt", "groovyurl.txt"};

	/** テスト用HTTPサーバ。 */
	private HttpServer server;

	/** サーバが受けたリクエストのパス。 */
	private List<String> requests = new ArrayList<String>();

	/** サーバが配信するファイル。 */
	private Map<String, byte[]> files = new HashMap<String, byte[]>();

	/**
	 * libディレクトリ、リストファイル、HTTPサーバを用意する。
	 */
	@Before
	public void setUp() throws Exception {
		// Clears work files left by an earlier run before building fresh ones, so each test starts
		// from the same state.
		tearDown();
		new File("lib").mkdir();
		this.files.put("/jena.zip", jenaZip(A_JAR));
		this.files.put("/groovy.jar", GROOVY_JAR);
		// Port 0 lets the system choose a free port, so url() must read the real port back, and
		// the URL files can only be written after this line.
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The handler runs on server threads while tests read requests from their own thread,
			// so the add is synchronized.
			synchronized (this.requests) {
				this.requests.add(path);
			}
			// The map is read on each request, so a test may replace "/jena.zip" after setUp, as
			// jarLargerThanBufferIsExtractedWhole does.
			byte[] body = this.files.get(path);
			if (body == null) {
				// A length of -1 sends no body; failedDownloadReportsFailureAfterThreeTries relies
				// on this 404 for an unknown path.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			}
			exchange.close();
		});
		this.server.start();
		// b.jar is listed but served only inside the zip, so it can come only from extracting the
		// archive.
		write("jena.txt", md5(A_JAR) + " a.jar\n" + md5(B_JAR) + " b.jar\n");
		write("groovy.txt", md5(GROOVY_JAR) + " groovy.jar\n");
		write("jenaurl.txt", url("/jena.zip"));
		write("groovyurl.txt", url("/groovy.jar"));
	}

	/**
	 * HTTPサーバを止め、作業ディレクトリに作ったものを削除する。
	 */
	@After
	public void tearDown() throws IOException {
		if (this.server != null) {
			this.server.stop(0);
		}
		// deleteQuietly ignores entries that do not exist, so this loop works whichever of them a
		// test created.
		for (String name : CREATED) {
			FileUtils.deleteQuietly(new File(name));
		}
	}

	/**
	 * main()で開いた画面の実行ボタンで、ダウンロード、展開、コピー、不要jarの削除まで行う。
	 */
	@Test
	public void mainWindowRunInstallsAndDeletesUnlistedJars() throws Exception {
		// Only old.jar is expected to be removed; the assertions below show swt.jar and readme.txt
		// surviving the run.
		write("lib/old.jar", "old");
		write("lib/swt.jar", "swt");
		write("lib/readme.txt", "readme");

		ImoutoDesktopJavaJarDownloader.main(new String[0]);
		final ImoutoDesktopJavaJarDownloaderFrame[] frame = new ImoutoDesktopJavaJarDownloaderFrame[1];
		// Frames are searched on the event thread, and only a visible downloader frame is taken.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof ImoutoDesktopJavaJarDownloaderFrame && f.isVisible()) {
					frame[0] = (ImoutoDesktopJavaJarDownloaderFrame) f;
				}
			}
		});
		try {
			JButton start = (JButton) find(frame[0], JButton.class, "実行");
			JTextArea messageArea = (JTextArea) find(frame[0], JTextArea.class, null);
			JProgressBar progressBar = (JProgressBar) find(frame[0], JProgressBar.class, null);
			SwingUtilities.invokeAndWait(start::doClick);

			String message = "";
			// Polls every 100 ms for up to 30000 ms until the message holds the "★★処理" marker and
			// the button is enabled again, reading the text on the event thread.
			long deadline = System.currentTimeMillis() + 30000;
			while (!(message.contains("★★処理") && start.isEnabled())) {
				assertTrue("実行が終わらない: " + message, System.currentTimeMillis() < deadline);
				Thread.sleep(100);
				final String[] text = new String[1];
				SwingUtilities.invokeAndWait(() -> text[0] = messageArea.getText());
				message = text[0];
			}

			assertArrayEquals(A_JAR, FileUtils.readFileToByteArray(new File("lib/a.jar")));
			assertArrayEquals(B_JAR, FileUtils.readFileToByteArray(new File("lib/b.jar")));
			assertArrayEquals(GROOVY_JAR, FileUtils.readFileToByteArray(new File("lib/groovy.jar")));
			assertFalse(new File("lib/old.jar").exists());
			assertTrue(new File("lib/swt.jar").exists());
			assertTrue(new File("lib/readme.txt").exists());
			assertTrue(message, message.contains(
					"★★処理成功。\n---\n△lib" + File.separator + "old.jarを削除しました。\n"));
			assertEquals(100, progressBar.getValue());
		} finally {
			// Disposing in finally keeps a failed assertion from leaving the window open for later
			// tests.
			frame[0].dispose();
		}
	}

	/**
	 * すべてインストール済ならダウンロードしない。
	 */
	@Test
	public void installedJarsAreNotDownloaded() throws Exception {
		write("lib/a.jar", A_JAR);
		write("lib/b.jar", B_JAR);
		write("lib/groovy.jar", GROOVY_JAR);

		String message = runThread(new JButton());

		// No request at all means that when every MD5 matches, neither the length check nor the
		// download is made.
		assertTrue(this.requests.isEmpty());
		assertTrue(message, message.contains("→Jena...OK\n"));
		assertTrue(message, message.contains("→Groovy...OK\n"));
		assertTrue(message, message.contains("★★処理成功。"));
	}

	/**
	 * MD5値が異なるjarはアーカイブのjarで置き換える。
	 */
	@Test
	public void jarWithWrongMd5IsReplaced() throws Exception {
		byte[] broken = "broken".getBytes(StandardCharsets.UTF_8);
		write("lib/a.jar", broken);
		write("lib/b.jar", B_JAR);
		write("lib/groovy.jar", GROOVY_JAR);

		String message = runThread(new JButton());

		// The mismatch is reported with both hex digests before a.jar is replaced from the
		// archive.
		assertTrue(message, message.contains("期待値：" + md5(A_JAR) + " 実際：" + md5(broken)));
		assertArrayEquals(A_JAR, FileUtils.readFileToByteArray(new File("lib/a.jar")));
		assertTrue(message, message.contains("★★処理成功。"));
	}

	/**
	 * 展開用のバッファ(4096000バイト)より大きいjarも切らずに展開する。
	 */
	@Test
	public void jarLargerThanBufferIsExtractedWhole() throws Exception {
		// 5000000 bytes exceeds the 4096000-byte buffer by 904000; since (byte) i wraps through
		// every value, a truncated or repeated chunk would change the content.
		byte[] large = new byte[5000000];
		for (int i = 0; i < large.length; i++) {
			large[i] = (byte) i;
		}
		this.files.put("/jena.zip", jenaZip(large));
		// The list is cut down to a.jar alone, matching the single large jar checked below.
		write("jena.txt", md5(large) + " a.jar\n");
		write("lib/groovy.jar", GROOVY_JAR);

		String message = runThread(new JButton());

		assertArrayEquals(large, FileUtils.readFileToByteArray(new File("lib/a.jar")));
		assertTrue(message, message.contains("★★処理成功。"));
	}

	/**
	 * サーバと同じ長さのダウンロード済みファイルがあれば、再ダウンロードせずそれを展開する。
	 */
	@Test
	public void keptDownloadIsNotFetchedAgain() throws Exception {
		write("####download####/jena.zip", this.files.get("/jena.zip"));
		write("lib/groovy.jar", GROOVY_JAR);

		String message = runThread(new JButton());

		// 長さの確認だけで、本体の取得はしない。
		assertEquals(1, this.requests.size());
		assertTrue(message, message.contains("jena.zipが存在するのでダウンロードしません"));
		assertArrayEquals(A_JAR, FileUtils.readFileToByteArray(new File("lib/a.jar")));
		assertTrue(message, message.contains("★★処理成功。"));
	}

	/**
	 * ダウンロードできなければ3回試して処理失敗とし、jarを削除しない。
	 */
	@Test
	public void failedDownloadReportsFailureAfterThreeTries() throws Exception {
		write("jenaurl.txt", url("/missing.zip"));
		write("lib/groovy.jar", GROOVY_JAR);
		write("lib/old.jar", "old");
		JButton start = new JButton();

		String message = runThread(start);

		assertTrue(message, message.contains("E R R O R !!"));
		// Splitting on the header and subtracting one counts its occurrences; for example,
		// "x■y■z■w" split on "■" gives 4 parts, which means 3 headers and therefore 3 tries.
		assertEquals(message, 3, message.split("■Jenaをインストールします").length - 1);
		assertTrue(message, message.contains("→Jena...NG\n"));
		assertTrue(message, message.contains("★★処理失敗..."));
		// old.jar is still present after the failed run, so no unlisted jar is deleted.
		assertTrue(new File("lib/old.jar").exists());
		assertTrue(start.isEnabled());
	}

	/**
	 * 画面のactionPerformedと同じようにスレッドを作って実行し、メッセージを返す。
	 */
	private String runThread(final JButton start) throws Exception {
		JTextArea messageArea = new JTextArea();
		// Calling run() rather than start() does the whole job on the test thread, so it has
		// finished when this returns.
		new ImoutoDesktopJavaJarDownloaderThread(start, messageArea, new JProgressBar()).run();
		// An empty task waits for events already queued on the event thread, so any text updates
		// posted there reach messageArea before it is read.
		SwingUtilities.invokeAndWait(() -> { });
		return messageArea.getText();
	}

	/**
	 * 画面の部品を型(と文字列)で探す。
	 */
	private static Component find(final Container c, final Class<?> type, final String text) {
		// Searches depth-first and returns the first match.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)
					&& (text == null || text.equals(((JButton) child).getText()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * jarを2つサブディレクトリに、jarでないファイルを1つ持つzipを作る。
	 */
	private static byte[] jenaZip(final byte[] aJar) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			// The jars sit in a subdirectory beside a non-jar file, while the tests expect them to
			// appear directly in lib by their file names.
			String[] names = {"jena/lib/a.jar", "jena/lib/b.jar", "jena/README"};
			byte[][] bodies = {aJar, B_JAR, "readme".getBytes(StandardCharsets.UTF_8)};
			for (int i = 0; i < names.length; i++) {
				zos.putNextEntry(new ZipEntry(names[i]));
				zos.write(bodies[i]);
				zos.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * テスト用サーバのURL。
	 */
	private String url(final String path) {
		// The trailing newline matches the line-based URL files this string is written into.
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path + "\n";
	}

	/**
	 * MD5値の16進数文字列。
	 */
	private static String md5(final byte[] data) throws Exception {
		// Signum 1 reads the digest as a positive number, and %032x pads with leading zeros, so a
		// digest starting with zero bytes still gives 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/**
	 * 作業ディレクトリにファイルを書く。
	 */
	private static void write(final String name, final String text) throws IOException {
		write(name, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 作業ディレクトリにファイルを書く。
	 */
	private static void write(final String name, final byte[] data) throws IOException {
		// writeByteArrayToFile creates missing parent directories, so names like
		// "####download####/jena.zip" need no mkdir first.
		FileUtils.writeByteArrayToFile(new File(name), data);
	}
}
