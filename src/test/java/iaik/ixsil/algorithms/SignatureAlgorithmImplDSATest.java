/*
 * Signs data with SignatureAlgorithmImplDSA under a fresh key pair and checks the length of the
 * signature value. A separate instance must then accept the value for the signed data and reject
 * it once the data changes.
 */
package iaik.ixsil.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;

import org.junit.jupiter.api.Test;

class SignatureAlgorithmImplDSATest {
	@Test
	void signsAndVerifiesRAndSValue() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		// several signatures, so that r or s with the top bit set (21 bytes in DER) come up
		for (int i = 0; i < 8; i++) {
			byte[] data = ("signed data " + i).getBytes("UTF-8");
			SignatureAlgorithmImplDSA signer = new SignatureAlgorithmImplDSA();
			signer.setSignerKey((DSAPrivateKey)keyPair.getPrivate());
			signer.setInput(new ByteArrayInputStream(data));
			byte[] signatureValue = Utils.readFromInputStream(signer.sign());
			// With a 1024-bit key, r and s each fit in 20 bytes, and the value stays 40 bytes even
			// where DER would need 21 bytes for one of them.
			assertEquals(40, signatureValue.length);

			SignatureAlgorithmImplDSA verifier = new SignatureAlgorithmImplDSA();
			verifier.setVerifierKey(keyPair.getPublic());
			verifier.setInput(new ByteArrayInputStream(data));
			assertTrue(verifier.verify(new ByteArrayInputStream(signatureValue)));

			// Flipping the lowest bit of the first byte changes the input. The same verifier is
			// handed the new input and must now return false.
			data[0] ^= 1;
			verifier.setInput(new ByteArrayInputStream(data));
			assertFalse(verifier.verify(new ByteArrayInputStream(signatureValue)));
		}
	}
}
