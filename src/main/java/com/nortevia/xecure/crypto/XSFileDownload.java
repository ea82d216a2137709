package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads a file from the web application through the session with the XGate at pXgateAddr:
 * the query goes encrypted as q (pEncString when the page encrypted it already, else pQuery
 * encrypted here), the file comes back encrypted under the session key and is written as
 * pTargetFilePath in folder pDownloadPath. Answers the written file's path, "" on failure.
 */
public class XSFileDownload extends XSFileTask {
	public XSFileDownload(long pSessionID) {
		super(pSessionID);
	}

	public String downloadFile(String pXgateAddr, String pPath, String pQuery, String pHostName, int pPort, String pTargetFilePath,
			String pDownloadPath, String pEncString, int pOption) {
		return downloadFile(pXgateAddr, pPath, pQuery, pHostName, pPort, pTargetFilePath, pDownloadPath, pEncString, null, pOption);
	}

	public String downloadFile(String pXgateAddr, String pPath, String pQuery, String pHostName, int pPort, String pTargetFilePath,
			String pDownloadPath, String pEncString, String pCookie, int pOption) {
		CoreWrapper.resetError();
		SessionMgr aSessionMgr = SessionMgr.getInstance();
		File aOutFile = new File(pDownloadPath, pTargetFilePath);
		try {
			String aQ = (pEncString != null && pEncString.length() > 0) ? pEncString
					: aSessionMgr.blockEncrypt(pXgateAddr, "", pQuery);
			URL aUrl = new URL("http", XUtil.getHostAddress(pHostName), pPort, pPath + "?q=" + URLEncoder.encode(aQ, "UTF-8"));
			HttpURLConnection aConnection = (HttpURLConnection) aUrl.openConnection();
			if (pCookie != null) {
				aConnection.setRequestProperty("Cookie", pCookie);
			}
			InputStream aIn = progress(pTargetFilePath, aConnection.getInputStream(), aConnection.getContentLength());
			ByteArrayOutputStream aEncrypted = new ByteArrayOutputStream();
			try {
				copy(aIn, aEncrypted);
			} finally {
				aIn.close();
			}
			CoreWrapper.writeFile(aOutFile, SessionMgr.open(aSessionMgr.getSession(pXgateAddr), aEncrypted.toByteArray()));
			return aOutFile.getPath();
		} catch (Exception e) {
			fail(aOutFile, "파일을 내려받지 못했습니다.");
			return "";
		}
	}
}
