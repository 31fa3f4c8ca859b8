/*
 * Registers a provider named Crypto with one service, SecureRandom SHA1PRNG, whose newInstance
 * builds a Sha1Prng directly. Sha1Prng folds each seed into a SHA-1 state and hashes that state
 * with an eight-byte little-endian counter for each 20-byte block.
 */
package stubs.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Stand-in for the platform's "Crypto" security provider, which older Android releases ship and
 * Android 15 lacks. It offers SecureRandom SHA1PRNG: seeded before its first use it gives the same
 * bytes for the same seed; unseeded, it seeds itself from the system's generator.
 * Register it as the platform would: Security.addProvider(new CryptoProvider()).
 */
public final class CryptoProvider extends Provider {
    public CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG stand-in");
        putService(new Service(this, "SecureRandom", "SHA1PRNG", Sha1Prng.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Sha1Prng();
            }
        });
    }

    /** Output block n is SHA-1(state || n), where state is the SHA-1 of all seed bytes given. */
    public static final class Sha1Prng extends SecureRandomSpi {
        private final MessageDigest digest;
        private byte[] state;
        private long counter;

        public Sha1Prng() {
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected synchronized void engineSetSeed(byte[] seed) {
            if (state != null) {
                digest.update(state);
            }
            state = digest.digest(seed);
        }

        @Override
        protected synchronized void engineNextBytes(byte[] bytes) {
            if (state == null) {
                engineSetSeed(new SecureRandom().generateSeed(20));
            }
            int done = 0;
            while (done < bytes.length) {
                digest.update(state);
                for (int i = 0; i < 8; i++) {
                    digest.update((byte) (counter >>> (8 * i)));
                }
                counter++;
                byte[] block = digest.digest();
                int n = Math.min(block.length, bytes.length - done);
                System.arraycopy(block, 0, bytes, done, n);
                done += n;
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return new SecureRandom().generateSeed(numBytes);
        }
    }
}
