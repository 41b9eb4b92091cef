package camera.stream;

import core.StateValue;
import function.ValueConsumer;

public final class NoOpConsumer implements ValueConsumer {
    @Override
    public final void accept(Object value) {
        // Only the type is checked; the value is ignored
        StateValue state = (StateValue) value;
    }
}
