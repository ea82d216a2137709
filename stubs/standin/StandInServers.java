// Stand-in for the servers the app talks to (relay, CertShare, XGate, demo web application, CA), which cannot be had; see README.md.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to (which cannot be had), all in one program, over HTTP
 * (CertShare over HTTPS):
 * <ul>
 * <li>certificate relay (ports 9500 and 10500; CertShare under /xcs/ on port 443, with a TLS
 * certificate for 127.0.0.1 issued by the test CA): GET /number
 * gives a one-time number, POST /upload?id= keeps "certB64\nkeyB64" for a number or a resident
 * number, GET /fetch?id= hands it out once (404 until uploaded);</li>
 * <li>XGate (port 10443): GET /xgate/cert gives its certificate (issued by the test CA), POST
 * /xgate/session takes a session key encrypted under it (RSA PKCS#1) and answers the session id;
 * </li>
 * <li>demo web application (port 8080): any path with q=&lt;sid&gt;:&lt;Base64(IV||SEED/CBC)&gt;
 * decrypts q under the session key; a query "file=&lt;name&gt;" answers that file of the download
 * folder encrypted (IV||SEED/CBC), anything else is echoed back encrypted in the form of q;</li>
 * <li>CA (port 8829): POST /ca/register?ref=&amp;code= registers a reference number and
 * authorization code, POST /ca/issue?ref=&amp;code= with a Base64 PKCS#10 request answers the
 * certificate signed by the test CA once per registration, 403 with the CA's message otherwise.
 * </li>
 * </ul>
 * Run with main, or start() in-process (once per JVM).
 */
public class StandInServers {
	public static final int mCAPort = 8829;

	private static final Map<String, String> mRelay = new ConcurrentHashMap<String, String>();
	private static final Map<String, byte[]> mSessions = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, String> mRegistrations = new ConcurrentHashMap<String, String>();
	private static final SecureRandom mRandom = new SecureRandom();
	private static File mDownloadDir = null;
	private static AsymmetricCipherKeyPair mXGateKey;
	private static byte[] mXGateCert;
	private static boolean mStarted = false;

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "."));
		System.out.println("stand-in servers: relay 9500 10500, CertShare 443/xcs (TLS), XGate 10443, demo 8080, CA " + mCAPort);
	}

	/**
	 * Starts every server once; pDownloadDir holds the files the demo application hands out.
	 */
	public static synchronized void start(File pDownloadDir) throws Exception {
		mDownloadDir = pDownloadDir;
		if (mStarted) {
			return;
		}
		RSAKeyPairGenerator aGenerator = new RSAKeyPairGenerator();
		aGenerator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), mRandom, 2048, 80));
		mXGateKey = aGenerator.generateKeyPair();
		mXGateCert = issue(new X500Name("C=KR,O=Nortevia,CN=demo.example"),
				SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(mXGateKey.getPublic()), 365, null).getEncoded();
		serve(9500, "/", StandInServers::relay);
		serve(10500, "/", StandInServers::relay);
		HttpsServer aCertShare = HttpsServer.create(new InetSocketAddress(443), 0);
		aCertShare.setHttpsConfigurator(new HttpsConfigurator(tls(aGenerator.generateKeyPair())));
		serve(aCertShare, "/xcs/", StandInServers::relay);
		serve(10443, "/xgate/", StandInServers::xgate);
		serve(8080, "/", StandInServers::demo);
		serve(mCAPort, "/ca/", StandInServers::ca);
		mStarted = true;
	}

	private interface Handler {
		/** Answers {status, body}. */
		Object[] handle(String pPath, Map<String, String> pQuery, byte[] pBody) throws Exception;
	}

	private static void serve(int pPort, final String pContext, final Handler pHandler) throws IOException {
		serve(HttpServer.create(new InetSocketAddress(pPort), 0), pContext, pHandler);
	}

	/**
	 * TLS with pKeys and a certificate for 127.0.0.1, the address runs dial, issued by the test CA.
	 */
	private static SSLContext tls(AsymmetricCipherKeyPair pKeys) throws Exception {
		X509CertificateHolder aCert = issue(new X500Name("C=KR,O=Nortevia,CN=127.0.0.1"), SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pKeys.getPublic()),
				365, new Extension[] { new Extension(Extension.subjectAlternativeName, false,
						new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")).getEncoded()) });
		char[] aPassword = "standin".toCharArray();
		KeyStore aStore = KeyStore.getInstance("PKCS12");
		aStore.load(null, null);
		aStore.setKeyEntry("tls", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				PrivateKeyInfoFactory.createPrivateKeyInfo(pKeys.getPrivate()).getEncoded())), aPassword,
				new Certificate[] { CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(aCert.getEncoded())) });
		KeyManagerFactory aKeyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		aKeyManagers.init(aStore, aPassword);
		SSLContext aContext = SSLContext.getInstance("TLS");
		aContext.init(aKeyManagers.getKeyManagers(), null, null);
		return aContext;
	}

	private static void serve(HttpServer aServer, final String pContext, final Handler pHandler) {
		aServer.createContext(pContext, new HttpHandler() {
			public void handle(HttpExchange pExchange) throws IOException {
				Object[] aAnswer;
				try {
					String aPath = pExchange.getRequestURI().getPath().substring(pContext.length() - 1);
					aAnswer = pHandler.handle(aPath, query(pExchange.getRequestURI().getRawQuery()), readAll(pExchange.getRequestBody()));
				} catch (Exception e) {
					aAnswer = new Object[] { 500, String.valueOf(e) };
				}
				byte[] aBody = aAnswer[1] instanceof byte[] ? (byte[]) aAnswer[1] : String.valueOf(aAnswer[1]).getBytes(StandardCharsets.UTF_8);
				pExchange.sendResponseHeaders((Integer) aAnswer[0], aBody.length == 0 ? -1 : aBody.length);
				OutputStream aOut = pExchange.getResponseBody();
				aOut.write(aBody);
				aOut.close();
			}
		});
		aServer.start();
	}

	private static Map<String, String> query(String pQuery) throws IOException {
		Map<String, String> aResult = new HashMap<String, String>();
		for (String aPair : pQuery == null ? new String[0] : pQuery.split("&")) {
			int aEquals = aPair.indexOf('=');
			if (aEquals > 0) {
				aResult.put(aPair.substring(0, aEquals), URLDecoder.decode(aPair.substring(aEquals + 1), "UTF-8"));
			}
		}
		return aResult;
	}

	private static byte[] readAll(InputStream pIn) throws IOException {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		byte[] aBuffer = new byte[8192];
		for (int aRead; (aRead = pIn.read(aBuffer)) > 0;) {
			aOut.write(aBuffer, 0, aRead);
		}
		return aOut.toByteArray();
	}

	private static Object[] relay(String pPath, Map<String, String> pQuery, byte[] pBody) {
		String aId = pQuery.get("id");
		if (pPath.equals("/number")) {
			return new Object[] { 200, String.format("%08d", mRandom.nextInt(100000000)) };
		} else if (pPath.equals("/upload") && aId != null) {
			mRelay.put(aId, new String(pBody, StandardCharsets.UTF_8));
			return new Object[] { 200, "OK" };
		} else if (pPath.equals("/fetch") && aId != null && mRelay.containsKey(aId)) {
			return new Object[] { 200, mRelay.remove(aId) };
		}
		return new Object[] { 404, "없는 번호입니다." };
	}

	private static Object[] xgate(String pPath, Map<String, String> pQuery, byte[] pBody) throws Exception {
		if (pPath.equals("/cert")) {
			return new Object[] { 200, Base64.getEncoder().encodeToString(mXGateCert) };
		}
		PKCS1Encoding aCipher = new PKCS1Encoding(new RSAEngine());
		aCipher.init(false, mXGateKey.getPrivate());
		byte[] aKey = Base64.getDecoder().decode(new String(pBody, StandardCharsets.UTF_8).trim());
		String aSessionID = new BigInteger(64, mRandom).toString(16);
		mSessions.put(aSessionID, aCipher.processBlock(aKey, 0, aKey.length));
		return new Object[] { 200, aSessionID };
	}

	private static Object[] demo(String pPath, Map<String, String> pQuery, byte[] pBody) throws Exception {
		String[] aQ = pQuery.get("q").split(":", 2);
		byte[] aKey = mSessions.get(aQ[0]);
		byte[] aData = Base64.getDecoder().decode(aQ[1]);
		String aMessage = new String(PasswordCipher.seed(false, aKey, Arrays.copyOf(aData, 16), Arrays.copyOfRange(aData, 16, aData.length)),
				StandardCharsets.UTF_8);
		if (aMessage.startsWith("file=")) {
			return new Object[] { 200, seal(aKey, Files.readAllBytes(new File(mDownloadDir, aMessage.substring(5)).toPath())) };
		}
		return new Object[] { 200, aQ[0] + ":" + Base64.getEncoder().encodeToString(seal(aKey, aMessage.getBytes(StandardCharsets.UTF_8))) };
	}

	private static byte[] seal(byte[] pKey, byte[] pData) throws Exception {
		byte[] aIV = new byte[16];
		mRandom.nextBytes(aIV);
		byte[] aCipher = PasswordCipher.seed(true, pKey, aIV, pData);
		byte[] aResult = Arrays.copyOf(aIV, 16 + aCipher.length);
		System.arraycopy(aCipher, 0, aResult, 16, aCipher.length);
		return aResult;
	}

	private static Object[] ca(String pPath, Map<String, String> pQuery, byte[] pBody) throws Exception {
		String aRef = pQuery.get("ref");
		if (pPath.equals("/register")) {
			mRegistrations.put(aRef, pQuery.get("code"));
			return new Object[] { 200, "OK" };
		}
		if (aRef == null || !String.valueOf(pQuery.get("code")).equals(mRegistrations.get(aRef))) {
			return new Object[] { 403, "참조번호 또는 인가코드가 올바르지 않습니다." };
		}
		mRegistrations.remove(aRef);
		PKCS10CertificationRequest aRequest = new PKCS10CertificationRequest(Base64.getDecoder().decode(new String(pBody, StandardCharsets.UTF_8).trim()));
		return new Object[] { 200, Base64.getEncoder().encodeToString(issue(aRequest.getSubject(), aRequest.getSubjectPublicKeyInfo(), 365, null).getEncoded()) };
	}

	/**
	 * A certificate signed by the test CA (stubs/standin/testca.*), valid from yesterday for
	 * pDays days (negative for one that has expired), with the given extra extensions.
	 */
	public static X509CertificateHolder issue(X500Name pSubject, SubjectPublicKeyInfo pKey, int pDays, Extension[] pExtensions) throws Exception {
		X509CertificateHolder aCA = new X509CertificateHolder(readAll(StandInServers.class.getResourceAsStream("testca.der")));
		AsymmetricKeyParameter aCAKey = PrivateKeyFactory.createKey(readAll(StandInServers.class.getResourceAsStream("testca.key")));
		long aDay = 24L * 3600 * 1000;
		Date aFrom = new Date(System.currentTimeMillis() - aDay + Math.min(0, pDays) * aDay * 2);
		X509v3CertificateBuilder aBuilder = new X509v3CertificateBuilder(aCA.getSubject(), new BigInteger(64, mRandom), aFrom,
				new Date(System.currentTimeMillis() + pDays * aDay), pSubject, pKey);
		for (Extension aExtension : pExtensions == null ? new Extension[0] : pExtensions) {
			aBuilder.addExtension(aExtension);
		}
		return aBuilder.build(new BcRSAContentSignerBuilder(new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA"),
				new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")).build(aCAKey));
	}
}
