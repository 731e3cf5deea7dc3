/*
 * Runs on a background thread to make sure the lib directory holds every jar listed, with its MD5
 * value, in jena.txt and groovy.txt. run drives the steps: check a list, and on failure download a
 * file from a random URL in jenaurl.txt or groovyurl.txt into a temporary directory, extract or
 * copy it into lib, then check again. When both lists pass, delFiles removes jars that no list
 * names. The methods share set, which tracks file names in lib, neededSet, which collects the
 * names to keep, and one reused MD5 digest. Every UI change is queued to the event dispatch thread
 * through the small helper methods at the end.
 */
package net.ch2.pc8.imouto.jardownload;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * JARダウンロード処理をするスレッドクラス。
 */
public class ImoutoDesktopJavaJarDownloaderThread extends Thread {

	/**
	 * 実行ボタン。処理中に押されると困るので押されないようにする。
	 */
	private JButton startButton;

	/**
	 * メッセージエリア。ダウンローダからのメッセージを表示する。
	 */
	private JTextArea messageArea;

	/**
	 * ダウンロード進捗表示プログレスバー。
	 */
	private JProgressBar progressBar;

	/**
	 * libディレクトリにあるjarファイルリスト。起動時に作成し、削除・DL時に更新する。
	 */
	private TreeSet<String> set;

	/**
	 * 最終的に必要なJARファイルだけを残すために必要なファイルリスト。
	 */
	private TreeSet<String> neededSet;

	/**
	 * MD5計算用。
	 */
	private MessageDigest md5;

	/**
	 * JAR等ダウンロード用一時ディレクトリ。
	 */
	private File tmpDir;

	/**
	 * 芋姉jarsディレクトリ。
	 */
	private File libDir;


	/**
	 * コンストラクタ。
	 * @param startButton 開始ボタン
	 * @param messageArea メッセージエリア
	 * @param progressBar 進捗状況バー
	 */
	public ImoutoDesktopJavaJarDownloaderThread(
			final JButton startButton,
			final JTextArea messageArea,
			final JProgressBar progressBar) {
		this.startButton = startButton;
		this.messageArea = messageArea;
		this.progressBar = progressBar;
		// Both paths are relative to the process working directory; downloads stay in the
		// temporary directory, so a later call to download can reuse a file of the right length.
		this.tmpDir = new File("####download####");
		this.libDir = new File("lib" + File.separator);
		try {
			// One digest instance serves every file check, which works because digest() resets it
			// after each file.
			this.md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae){
			appendMessage(nsae);
			System.exit(1);
		}
		this.set = new TreeSet<String>();
		// libディレクトリにあるファイル一覧を記憶
		String[] list = this.libDir.list();

		// Seeds set with the current lib names, so checkInstalled can tell present files from
		// missing ones and delFiles knows which files are candidates for removal.
		for(String fileName : list) {
			this.set.add(fileName);
		}

		this.neededSet = new TreeSet<String>();
		// 起動ファイルは削除されると困るのでここに登録しておく。
		this.neededSet.add("swt.jar");
		// These two names survive delFiles even if neither list file names them.
		this.neededSet.add("sen.jar");

	}


	/**
	 * スレッド実行のエントリ。
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Disabled until the end of run, so the user is kept from starting another worker mid-run.
		setStartButtonEnabled(false);

		appendMessage("●Jena を確認します...\n");

		boolean jenaFail = checkJena();
		int count = 0;
		// count++ < 3 allows at most three install attempts: count goes 0 to 1, 1 to 2 and 2 to 3
		// while passing the test, then 3 < 3 fails, and jenaFail stays true if the last recheck
		// still failed.
		while(jenaFail && count++ < 3) {
			appendMessage("■Jenaをインストールします...\n");
			installJena();
			jenaFail = checkJena();
		}
		appendMessage("→Jena..." + (jenaFail ? "NG" : "OK") + "\n");

		appendMessage("●Groovy を確認します...\n");
		boolean groovyFail = checkGroovy();
		count = 0;
		while(groovyFail && count++ < 3) {
			appendMessage("■Groovyをインストールします...\n");
			installGroovy();
			groovyFail = checkGroovy();
		}
		appendMessage("→Groovy..." + (groovyFail ? "NG" : "OK") + "\n");

		// Cleanup runs only when both checks passed, because only then has checkInstalled read
		// every line of both lists into neededSet; an early false return would leave later names
		// out of it.
		if(!groovyFail && !jenaFail) {
			appendMessage("\n---\n★★処理成功。\n---\n");
			delFiles();
		} else {
			appendMessage("\n---\n★★処理失敗...\n---\n");
		}

		setStartButtonEnabled(true);

	}


	/**
	 * Jenaが必要かをチェックする。
	 * @return 必要ならtrue
	 */
	private boolean checkJena(){
		File list = new File("jena.txt");
		// checkInstalled returns true when every listed jar is present and matches, so the
		// negation is true when installation is needed.
		return !checkInstalled(list);
	}


	/**
	 * Groovyが必要かをチェックする。
	 * @return 必要ならtrue
	 */
	private boolean checkGroovy(){
		File list = new File("groovy.txt");
		return !checkInstalled(list);
	}


	/**
	 * Jenaをインストールする。
	 */
	private void installJena() {
		String fileName = download("jenaurl.txt");
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		String name = null;
		try {
			ZipEntry zipEntry;
			zis = new ZipInputStream(new FileInputStream(fileName));
			while((zipEntry = zis.getNextEntry()) != null) {
				// Keeps only the part after the last slash, which flattens archive paths: an entry
				// such as dir/lib/x.jar is written into the lib directory as x.jar.
				name = zipEntry.getName().substring(
						zipEntry.getName().lastIndexOf("/") + 1,
						zipEntry.getName().length());
				if(!name.toLowerCase().endsWith(".jar")){
					// jarファイルじゃないなら次へ進む。
					continue;
				}
				this.appendMessage("  " + name + "を展開中...");
				//jarのみ抽出する。
				byte[] buf = new byte[4096000];

				// The read loop ends when ZipInputStream reports the end of the current entry, so
				// each output file gets only that entry's bytes.
				BufferedInputStream bis = new BufferedInputStream(zis);
				fos = new FileOutputStream(
						"lib" + File.separator + name);
				int realSize;
				while((realSize = bis.read(buf, 0, buf.length)) != -1) {
					fos.write(buf, 0, realSize);
				}
				fos.close();
				zis.closeEntry();
				this.appendMessage("完了\n");
				// Recording the name lets the recheck find the new file without listing lib again,
				// and makes it a candidate for delFiles.
				this.set.add(name);
			}
		} catch(FileNotFoundException fnfe){
			this.appendMessage(fnfe);
		} catch(IOException ioe){
			this.appendMessage(ioe);
		} finally {
			if(zis != null){
				try{
					zis.close();
				} catch(IOException ioe) {
				}
			}
			if(fos != null){
				try{
					fos.close();
				} catch(IOException ioe) {
				}
			}
		}
	}


	/**
	 * Groovyをインストールする。
	 */
	private void installGroovy() {
		// The Groovy download is a single file, copied into lib unchanged rather than extracted.
		String fileName = download("groovyurl.txt");
		File from = new File(fileName);
		try{
			this.appendMessage(
					"  " + fileName + "を" + this.libDir.getName() + "にコピー...");
			FileUtils.copyFileToDirectory(from, this.libDir);
			this.appendMessage("完了\n");
			// Stores only the base name, matching the names checkInstalled looks up.
			this.set.add(fileName.substring(
					fileName.lastIndexOf(
							System.getProperty("file.separator")) + 1,
					fileName.length()));
System.out.println(this.set);
		} catch(IOException ioe){
			this.appendMessage(ioe);
		}
	}


	/**
	 * Jar等のファイルをダウンロードする。
	 * @param listFile ダウンロード先リストファイル
	 * @return ダウンロードしたファイルのパス
	 */
	private String download(final String listFile){
		BufferedReader br = null;
		ArrayList<String> list = new ArrayList<String>();

		URL url = null;
		FileOutputStream fos = null;
		InputStream input = null;

		String fileName = null;

		try {
			tmpDir.mkdir();
			// Each line of the list file is one candidate URL for the same download.
			br = new BufferedReader(new FileReader(listFile));
			String line;

			while((line = br.readLine()) != null) {
				list.add(line);
			}

			// Shuffling and then taking the first element picks a random URL on each call, so a
			// retry may try a different one.
			Collections.shuffle(list);
			url = new URL(list.remove(0));

			// The saved name is the last segment of the URL path, so a URL ending in files/x.zip
			// is saved as x.zip in the temporary directory.
			fileName = url.getFile().substring(
					url.getFile().lastIndexOf("/") + 1,
					url.getFile().length());

			int contentLength = url.openConnection().getContentLength();

			// 既にダウンロード済みかチェック
			File existConfirmFile = new File(tmpDir + File.separator + fileName);
			// An existing file of the same length as the server reports is reused without
			// downloading; length is the only thing compared.
			if(existConfirmFile.exists() &&
					existConfirmFile.length() == contentLength) {
				this.appendMessage(tmpDir + File.separator + fileName + "が存在するのでダウンロードしません...\n");
				return tmpDir + File.separator + fileName;
			}

			fos = new FileOutputStream(tmpDir + File.separator + fileName);

			this.appendMessage(url + "からダウンロード中...\n");
			this.appendMessage("  (下のプログレスバーで進捗表示をしています)");
			input = url.openStream( );
			int count = 0;
			int value = 0;
			// Reads and writes one byte at a time and posts a progress update for each byte.
			while((value = input.read()) != -1) {
				fos.write(value);
				// The long cast keeps count * 100 from overflowing int on large files; for
				// example, count 2,500 of contentLength 10,000 gives 25.
				this.setProgressBarValue((int) ((long) count * 100 / contentLength));

				count++;
			}
			// count is read before it is incremented, so the last value set in the loop stays
			// below 100 and the bar is set to 100 here.
			this.setProgressBarValue(100);
			this.appendMessage("完了\n");
		} catch(FileNotFoundException fnfe){
			this.appendMessage(fnfe);
		} catch(IOException ioe){
			this.appendMessage(ioe);
		} finally {
			if(fos != null){
				try{
					fos.close();
				} catch(IOException ioe) {
				}
			}
			if(input != null){
				try{
					input.close();
				} catch(IOException ioe) {
				}
			}
			if(br != null){
				try{
					br.close();
				} catch(IOException ioe) {
				}
			}
		}
		return tmpDir + File.separator + fileName;
	}


	/**
	 * ファイルが既にインストールされているかチェックする。
	 * @param list ファイル一覧
	 * @return すべてインストール済ならTrue
	 */
	private boolean checkInstalled(final File list){
		BufferedReader br = null;
		String line = null;
		try{
			br = new BufferedReader(new FileReader(list));
			while((line = br.readLine()) != null) {
				// Each list line holds an MD5 hex string and a file name separated by spaces; only
				// the first two tokens are read.
				StringTokenizer st = new StringTokenizer(line, " ");
				String md5expected = st.nextToken();
				String fileName = st.nextToken();
				// The name is recorded as needed before it is verified, so delFiles keeps it
				// whether or not the check below passes.
				this.neededSet.add(fileName);
				this.appendMessage("  lib" + File.separator + fileName + "を確認中...");

				if(this.set.contains(fileName)) {
					// ファイルからMD5値を算出する。
					DataInputStream dis = new DataInputStream(new FileInputStream("lib" + File.separator + fileName));
					try{
						// Feeds the file into the digest one byte at a time; readByte throws
						// EOFException at end of file, which ends the loop and leads into the
						// comparison.
						while(true) {
							byte b = dis.readByte();
							this.md5.update(b);
						}
					} catch(EOFException eofe) {
						dis.close();

						// 取得したMD5値を16進数文字列に変換
						String md5actual = toHexString(this.md5.digest());

						if(!md5actual.equalsIgnoreCase(md5expected)){
							this.appendMessage("  lib" + File.separator + fileName + "のMD5値が異なります。 期待値：" + md5expected + " 実際：" + md5actual + "\n");
							// Stops at the first mismatched or missing file, and the remaining
							// lines are not read.
							return false;
						}
						this.appendMessage("OK\n");
					}
				} else {
					this.appendMessage("  lib" + File.separator + fileName + "が存在しません!!\n");
					return false;
				}
			}
			return true;
		} catch(FileNotFoundException fnfe){
			this.appendMessage(fnfe);
		} catch(IOException ioe){
			this.appendMessage(ioe);
		} finally {
			if(br != null){
				try{
					br.close();
				} catch(IOException ioe) {
				}
			}
		}
		// Reached only after a caught I/O error, which counts as not installed.
		return false;

	}


	/**
	 * 論理的に不要なファイル(登録のないファイル)を削除する。
	 */
	private void delFiles(){
		// What remains in set is every name seen in lib or installed that neither the lists nor
		// the seeded names mention.
		this.set.removeAll(this.neededSet);
		for(String fileName : this.set) {
			// Only jar files are deleted; other files in lib stay, and a failed delete is passed
			// over without a message.
			if(fileName.toLowerCase().endsWith(".jar")){
				File f = new File("lib" + File.separator + fileName);
				if(f.delete()) {
					this.appendMessage("△lib" + File.separator + fileName + "を削除しました。\n");
				}
			}

		}
	}


	/**
	 * byte配列を16進数表記の文字列に変換する。
	 * @param buf byte列
	 * @return 16進数文字列
	 */
	private static String toHexString(final byte[] buf) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// The byte is sign-extended to int before the shift, and the mask keeps only the high
			// nibble; for example, byte 0xAF gives 10 and then 15, which are appended as af.
			int halfbyte = (buf[i] >>> 4) & 0x0F;
			for(int two_halfs = 0; two_halfs < 2; two_halfs++){
				if ((0 <= halfbyte) && (halfbyte <= 9)){
					strbuf.append((char) ('0' + halfbyte));
				} else {
					strbuf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = buf[i] & 0x0F;
			}
		}
		return strbuf.toString();
	}


	/**
	 * メッセージエリアにメッセージを追加する。
	 * Swing部品のメソッド呼び出しはスレッドセーフではないのでinvokeLaterを使う。
	 * @param message メッセージエリアに表示するメッセージ
	 * @see javax.swing.SwingUtilities#invokeLater(java.lang.Runnable)
	 */
	private void appendMessage(final String message) {
		// invokeLater queues the append on the event dispatch thread, where queued calls run in
		// order, so messages appear in the order they were posted.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				messageArea.append(message);
			}
		});
	}


	/**
	 * メッセージエリアにエラーメッセージを追加する。
	 * Swing部品のメソッド呼び出しはスレッドセーフではないのでinvokeLaterを使う。
	 * @param t エラーメッセージを表示するメッセージ
	 * @see javax.swing.SwingUtilities#invokeLater(java.lang.Runnable)
	 */
	private void appendMessage(final Throwable t) {
		// Only the throwable's message is shown, without its type or stack trace.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				messageArea.append(
						"\n\n E R R O R !! " + t.getMessage() + "\n\n\n");
			}
		});
	}


	/**
	 * 開始ボタンの押下許可。
	 * Swing部品のメソッド呼び出しはスレッドセーフではないのでinvokeLaterを使う。
	 * @param b 開始ボタンが押下可能ならtrue、それ以外ならfalse
	 * @see javax.swing.SwingUtilities#invokeLater(java.lang.Runnable)
	 */
	private void setStartButtonEnabled(final boolean b) {
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				startButton.setEnabled(b);
			}
		});
	}


	/**
	 * プログレスバーの進捗値をセットする。
	 * Swing部品のメソッド呼び出しはスレッドセーフではないのでinvokeLaterを使う。
	 * @param value 進捗値(パーセンテージ)
	 * @see javax.swing.SwingUtilities#invokeLater(java.lang.Runnable)
	 */
	private void setProgressBarValue(final int value) {
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				// Sets the value and the painted text together so the percentage label matches the
				// bar.
				progressBar.setValue(value);
				progressBar.setString(value + "%");
			}
		});
	}
}
