package app.scan;

/** What the web container hands UI requests to. */
public interface UiCallback {
}
