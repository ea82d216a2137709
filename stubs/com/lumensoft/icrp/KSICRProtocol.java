// Stand-in for the certificate relay protocol library, which cannot be had; see README.md.
package com.lumensoft.icrp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

/**
 * Stand-in for the certificate relay protocol library (which cannot be had), speaking to the
 * stand-in relay of standin.StandInServers. import1 asks for a one-time number (CODE "SC200",
 * RANDOMNUMBER); import2 waits up to a minute, or until interrupted, for what the sending side
 * uploaded for it (CODE "SC201", CERT, KEY). A literal IP is dialled as the system property
 * xecure.host.&lt;ip&gt; says when it is set.
 */
public class KSICRProtocol {
	private final String mBaseUrl;
	private String mNumber = null;

	public KSICRProtocol(String pHost, int pPort) {
		mBaseUrl = "http://" + System.getProperty("xecure.host." + pHost, pHost) + ":" + pPort;
	}

	/**
	 * Runs on a helper thread, so that it may be called on the UI thread.
	 */
	public Hashtable import1() {
		final Hashtable<String, Object> aResult = new Hashtable<String, Object>();
		Thread aThread = new Thread() {
			public void run() {
				try {
					mNumber = new String(get("/number"), StandardCharsets.UTF_8);
					aResult.put("CODE", "SC200");
					aResult.put("MESSAGE", "인증번호를 발급하였습니다.");
					aResult.put("RANDOMNUMBER", mNumber);
				} catch (IOException e) {
					aResult.put("CODE", "SC500");
					aResult.put("MESSAGE", "중계 서버에 연결할 수 없습니다: " + e.getMessage());
				}
			}
		};
		aThread.start();
		try {
			aThread.join();
		} catch (InterruptedException e) {
			aResult.put("CODE", "SC500");
			aResult.put("MESSAGE", "중단되었습니다.");
		}
		return aResult;
	}

	public Hashtable import2() throws IOException {
		Hashtable<String, Object> aResult = new Hashtable<String, Object>();
		aResult.put("CODE", "SC501");
		aResult.put("MESSAGE", "인증서가 전송되지 않았습니다.");
		for (int i = 0; i < 120 && mNumber != null && !Thread.currentThread().isInterrupted(); i++) {
			try {
				String[] aParts = new String(get("/fetch?id=" + mNumber), StandardCharsets.UTF_8).split("\n");
				aResult.put("CODE", "SC201");
				aResult.put("MESSAGE", "인증서를 받았습니다.");
				aResult.put("CERT", Base64.getDecoder().decode(aParts[0].trim()));
				aResult.put("KEY", Base64.getDecoder().decode(aParts[1].trim()));
				break;
			} catch (java.io.FileNotFoundException e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e2) {
					break;
				}
			}
		}
		return aResult;
	}

	private byte[] get(String pPath) throws IOException {
		HttpURLConnection aConnection = (HttpURLConnection) new URL(mBaseUrl + pPath).openConnection();
		aConnection.setConnectTimeout(5000);
		aConnection.setReadTimeout(5000);
		InputStream aIn = aConnection.getInputStream();
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		byte[] aBuffer = new byte[8192];
		for (int aRead; (aRead = aIn.read(aBuffer)) > 0;) {
			aOut.write(aBuffer, 0, aRead);
		}
		aIn.close();
		return aOut.toByteArray();
	}
}
