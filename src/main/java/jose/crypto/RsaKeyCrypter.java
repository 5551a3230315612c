/*
 * Abstract base for RSA-based JWE providers. It limits key management to RSA1_5, RSA-OAEP and
 * RSA-OAEP-256 and takes its content encryption methods from ContentCryptoProvider. Both sets are
 * passed to BaseJWEProvider on construction.
 */
package jose.crypto;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.crypto.impl.BaseJWEProvider;
import com.nimbusds.jose.crypto.impl.ContentCryptoProvider;
import com.nimbusds.jose.JWEAlgorithm;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * RSA key crypter.
 */
public abstract class RsaKeyCrypter extends BaseJWEProvider {


	/**
	 * The supported encryption methods.
	 */
	public final static Set<EncryptionMethod> SUPPORTED_ENCRYPTION_METHODS = ContentCryptoProvider.SUPPORTED_ENCRYPTION_METHODS;


	/**
	 * The supported algorithms.
	 */
	public final static Set<JWEAlgorithm> SUPPORTED_ALGORITHMS;


	static {
		// LinkedHashSet keeps the order the algorithms are added in, and the set is then wrapped
		// read-only.
		Set<JWEAlgorithm> algs = new LinkedHashSet<>();
		algs.add(JWEAlgorithm.RSA1_5);
		algs.add(JWEAlgorithm.RSA_OAEP);
		algs.add(JWEAlgorithm.RSA_OAEP_256);
		SUPPORTED_ALGORITHMS = Collections.unmodifiableSet(algs);
	}


	/**
	 * Creates a new RSA key crypter.
	 */
	public RsaKeyCrypter() {
		super(SUPPORTED_ALGORITHMS, ContentCryptoProvider.SUPPORTED_ENCRYPTION_METHODS);
	}
}
