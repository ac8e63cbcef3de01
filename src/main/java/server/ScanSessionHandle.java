package server;

/** A running session that its owner closes on teardown. */
public interface ScanSessionHandle {
    void close();
}
