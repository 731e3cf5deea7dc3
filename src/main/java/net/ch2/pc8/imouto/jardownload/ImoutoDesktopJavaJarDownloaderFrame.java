/*
 * Builds the downloader window, with a read-only scrolling message area in the center and a
 * two-row panel below it that holds the progress bar above the run and exit buttons. The frame
 * listens to both buttons. It hands its run button, text area and progress bar to a worker thread,
 * which updates them while the download runs.
 */
package net.ch2.pc8.imouto.jardownload;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * UIのJFrameクラス。
 */
public class ImoutoDesktopJavaJarDownloaderFrame extends JFrame implements ActionListener{

	/**
	 * メッセージエリア。ダウンローダからのメッセージを表示する。
	 */
	private JTextArea messageArea;

	/**
	 * 実行ボタン。
	 */
	private JButton startButton;

	/**
	 * 終了ボタン。
	 */
	private JButton exitButton;

	/**
	 * プログレスバー。
	 */
	private JProgressBar progressBar;


	/**
	 * コンストラクタ。
	 */
	public ImoutoDesktopJavaJarDownloaderFrame() {
		this.getContentPane().setLayout(new BorderLayout());
		this.messageArea = new JTextArea();
		this.messageArea.setEditable(false);
		JScrollPane sp = new JScrollPane(this.messageArea);

		this.progressBar = new JProgressBar();
		this.progressBar.setStringPainted(true);

		this.startButton = new JButton("実行");
		this.startButton.addActionListener(this);
		this.exitButton = new JButton("終了");
		this.exitButton.addActionListener(this);
		// GridLayout(2, 1) stacks the progress bar row above the button row, each row at equal
		// height.
		JPanel south = new JPanel(new GridLayout(2, 1));
		JPanel pbPanel = new JPanel();
		JPanel bPanel = new JPanel();
		pbPanel.add(this.progressBar);
		bPanel.add(this.startButton);
		bPanel.add(this.exitButton);
		south.add(pbPanel);
		south.add(bPanel);
		this.getContentPane().add(sp, BorderLayout.CENTER);
		this.getContentPane().add(south, BorderLayout.SOUTH);

	}


	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent e) {
		// Each click on the run button starts a new worker; the worker itself disables the button
		// while it runs.
		if(e.getSource() == this.startButton){
			Thread t = new ImoutoDesktopJavaJarDownloaderThread(
					this.startButton, this.messageArea, this.progressBar);
			t.start();
		} else if(e.getSource() == this.exitButton) {
			System.exit(0);
		}
	}



}
