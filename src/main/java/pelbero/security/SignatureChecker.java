package pelbero.security;

/** Verifies the bytes of a signed field of a firmware package. */
public interface SignatureChecker {
    boolean verify(byte[] buffer, int offset, int length);
}
