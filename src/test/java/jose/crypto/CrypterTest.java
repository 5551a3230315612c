/*
 * Checks that the RSA and password-based JWE crypters report their algorithm and encryption-method
 * sets, and that PasswordBasedCrypter refuses a null or empty password with
 * IllegalArgumentException.
 */
package jose.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CrypterTest {

  @Test
  public void crypterReportsItsAlgorithmsAndMethods() {
    RsaKeyCrypter rsa = new RsaKeyCrypter() {};
    // Copying the set into a list makes the comparison depend on iteration order: RSA1_5, then
    // RSA_OAEP, then RSA_OAEP_256.
    assertEquals(
        Arrays.asList(JWEAlgorithm.RSA1_5, JWEAlgorithm.RSA_OAEP, JWEAlgorithm.RSA_OAEP_256),
        List.copyOf(rsa.supportedJWEAlgorithms()));
    assertEquals(true, rsa.supportedEncryptionMethods().contains(EncryptionMethod.A256GCM));

    PasswordBasedCrypter pbe = new PasswordBasedCrypter("secret".getBytes()) {};
    // The instance reports the same sets as the class constants.
    assertEquals(PasswordBasedCrypter.SUPPORTED_ALGORITHMS, pbe.supportedJWEAlgorithms());
    assertEquals(PasswordBasedCrypter.SUPPORTED_ENCRYPTION_METHODS, pbe.supportedEncryptionMethods());
  }

  @Test
  public void passwordCrypterRefusesMissingPassword() {
    assertThrows(IllegalArgumentException.class, () -> new PasswordBasedCrypter(null) {});
    assertThrows(IllegalArgumentException.class, () -> new PasswordBasedCrypter(new byte[0]) {});
  }
}
