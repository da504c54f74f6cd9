package util;

/**
 * SKELETON - to be completed.
 */
public class MD5 {
    public MD5() {}
    public void addInput(byte[] data, int length) {}
    public byte[] getMD() { return new byte[16]; }
}
