package jose.crypto;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.crypto.impl.BaseJWEProvider;
import com.nimbusds.jose.crypto.impl.ContentCryptoProvider;
import com.nimbusds.jose.JWEAlgorithm;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Password-based crypter.
 *
 */
public abstract class PasswordBasedCrypter extends BaseJWEProvider {


	/**
	 * The supported encryption methods.
	 */
	public final static Set<EncryptionMethod> SUPPORTED_ENCRYPTION_METHODS = ContentCryptoProvider.SUPPORTED_ENCRYPTION_METHODS;


	/**
	 * The supported algorithms.
	 */
	public final static Set<JWEAlgorithm> SUPPORTED_ALGORITHMS;


	static {
		// LinkedHashSet keeps insertion order, so iteration lists the algorithms from HS256 to
		// HS512. The wrapped set rejects changes.
		Set<JWEAlgorithm> algs = new LinkedHashSet<>();
		algs.add(JWEAlgorithm.PBES2_HS256_A128KW);
		algs.add(JWEAlgorithm.PBES2_HS384_A192KW);
		algs.add(JWEAlgorithm.PBES2_HS512_A256KW);
		SUPPORTED_ALGORITHMS = Collections.unmodifiableSet(algs);
	}


	/**
	 * The password bytes.
	 */
	public final byte[] password;


	/**
	 * Creates a new base Password-Based Encryption (PBE) crypter.
	 *
	 * @param passwordBytes The password bytes. Must not be {@code null} or
	 *                      empty.
	 */
	public PasswordBasedCrypter(final byte[] passwordBytes) {
		// Java requires the super call first, so the base is built before the password check runs.
		super(SUPPORTED_ALGORITHMS, ContentCryptoProvider.SUPPORTED_ENCRYPTION_METHODS);
		if (passwordBytes == null || passwordBytes.length == 0)
			throw new IllegalArgumentException("The password must not be null or empty");
		// The array is kept by reference, so later changes by the caller show through here.
		password = passwordBytes;
	}

}
