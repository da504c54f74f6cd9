package visual;

/**
 * SKELETON - to be completed.
 */
public class GateConnectErrorAlert {
    public GateConnectErrorAlert(String message) {}
    public GateConnectErrorAlert(byte type, String message) {}
}
