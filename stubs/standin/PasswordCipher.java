// Stand-in code the keypad stand-ins share; see README.md.
package standin;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in code shared by the keypad stand-ins (TransKey, secure keypad): SEED/CBC and the one
 * encrypted-password format the app takes with a screen's random value R, Base64 of
 * SEED/CBC/PKCS5 over the UTF-8 text with key and IV from PBKDF2-HMAC-SHA1(R, R, 1024, 32 bytes).
 */
public class PasswordCipher {
	public static byte[] seed(boolean pEncrypt, byte[] pKey, byte[] pIV, byte[] pData) throws Exception {
		PaddedBufferedBlockCipher aCipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		aCipher.init(pEncrypt, new ParametersWithIV(new KeyParameter(Arrays.copyOf(pKey, 16)), pIV));
		byte[] aOut = new byte[aCipher.getOutputSize(pData.length)];
		int aLength = aCipher.processBytes(pData, 0, pData.length, aOut, 0);
		return Arrays.copyOf(aOut, aLength + aCipher.doFinal(aOut, aLength));
	}

	/**
	 * The encrypted password for random value pRandom; null without a random value.
	 */
	public static String encrypt(byte[] pRandom, byte[] pText) {
		if (pRandom == null || pRandom.length == 0) {
			return null;
		}
		try {
			PKCS5S2ParametersGenerator aGenerator = new PKCS5S2ParametersGenerator(new SHA1Digest());
			aGenerator.init(pRandom, pRandom, 1024);
			byte[] aKeyIV = ((KeyParameter) aGenerator.generateDerivedParameters(256)).getKey();
			return Base64.getEncoder().encodeToString(seed(true, aKeyIV, Arrays.copyOfRange(aKeyIV, 16, 32), pText));
		} catch (Exception e) {
			return null;
		}
	}
}
