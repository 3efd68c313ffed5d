// Stand-in for the Flutter engine's event-channel sink: receives one event per call.
package channels;

public interface EventSink {
    void success(Object event);
}
