/*
 * Performs one side of a Diffie-Hellman key agreement over a fixed prime with generator 2.
 * generatePublicValue makes a fresh key pair and returns its public value Y. computeSharedSecret
 * then combines the peer's Y with the stored private key. The calls must come in that order on the
 * same instance, since the second needs the KeyAgreement the first sets up. Both return null
 * instead of throwing when something fails.
 */
package com.evrivo.developmentkit;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class DiffieHellmanExchange {
    public static final byte[] PRIME_BYTES = Util.fromHex("9E329176B700F096DB68C95CEB92F074B12F46D31590A7798729F687541320463CF1CE156D76FE379D5E546CF9F68E9292451F714E733FAA505D2D582400D9A7DD6F46F294B1EC25BD5ADD1DCA5090AA1CAC7ADE7B7F451191E06F6474C1F3FD4AC4BBF233F300848E023F71A7D91EBF96A33FB50C3F2F8B9D06810B8FEB3CC640126FAA54A6E1D1090A5E8F5C2915BCA756BA8E82177F5EEBD7672609DEE93F64B9AFC97FB8E597A95BC0F4E3D18882CD2A3E06AEBD12E108243AE3B61BDA32C2F1944BE4A3D1BA5DADB70DA79EE4D525568B2EF6411CCC6ECA8DA27949E2B4972D7CBD608042FD786398431244D865CD3E8EAD325768C71A7D08337F369F2B");
    public KeyAgreement keyAgreement;
    public KeyPair keyPair;
    /**
     * Signum 1 keeps the modulus positive even though the first byte has its high bit set.
     */
    public final BigInteger prime = new BigInteger(1, PRIME_BYTES);
    public final BigInteger generator = BigInteger.valueOf(2L);
    /**
     * Passed to DHParameterSpec as the private value length, in bits.
     */
    public final int keySize;

    public DiffieHellmanExchange() {
        keySize = 256;
    }

    public final byte[] generatePublicValue() {
        try {
            DHParameterSpec dhparameterspec = new DHParameterSpec(prime, generator, keySize);
            KeyPairGenerator keypairgenerator = KeyPairGenerator.getInstance("DiffieHellman");
            keypairgenerator.initialize(dhparameterspec);
            keyPair = keypairgenerator.generateKeyPair();
            keyAgreement = KeyAgreement.getInstance("DiffieHellman");
            keyAgreement.init(keyPair.getPrivate());
            DHPublicKey dhpublickey = (DHPublicKey) keyPair.getPublic();
            // toByteArray gives the minimal two's complement form, so the result may have an extra
            // leading zero byte. computeSharedSecret parses with signum 1, which accepts either
            // form.
            return dhpublickey.getY().toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public final byte[] computeSharedSecret(byte[] peerPublicKeyBytes) {
        byte[] secret = null;
        // Returns null before any work if generatePublicValue never succeeded or no peer value was
        // given.
        if (keyAgreement == null || peerPublicKeyBytes == null) {
            return secret;
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("DiffieHellman");
            BigInteger peerPublicKeyY = new BigInteger(1, peerPublicKeyBytes);
            DHPublicKeySpec keySpec = new DHPublicKeySpec(peerPublicKeyY, prime, generator);
            PublicKey peerPublicKey = keyFactory.generatePublic(keySpec);
            // lastPhase true completes a two-party agreement. generateSecret then resets the
            // KeyAgreement to its post-init state, so a later call reuses the same private key.
            keyAgreement.doPhase(peerPublicKey, true);
            secret = keyAgreement.generateSecret();
        } catch (Exception e) {
        }
        // Any failure in building the peer key or in the agreement leaves secret null.
        return secret;
    }
}
