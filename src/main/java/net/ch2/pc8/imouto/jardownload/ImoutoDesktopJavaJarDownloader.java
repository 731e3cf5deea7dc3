/*
 * Starts the downloader by showing a 640 by 480 window whose close button ends the whole program.
 */
package net.ch2.pc8.imouto.jardownload;

import javax.swing.JFrame;

/**
 * 芋姉の為に必要となるJARファイルをネット上からダウンロードするJARダウンローダ。
 */
public class ImoutoDesktopJavaJarDownloader {

	/**
	 * ダウンローダを実行する。
	 */
	public static void main(String[] args) {
		ImoutoDesktopJavaJarDownloaderFrame f = new ImoutoDesktopJavaJarDownloaderFrame();
		f.setTitle("ImoutoDesktopJava needs many jars.");
		f.setSize(640, 480);
		f.setVisible(true);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
