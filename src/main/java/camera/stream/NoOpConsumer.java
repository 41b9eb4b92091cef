package camera.stream;

import core.StateValue;
import function.ValueConsumer;

public final class NoOpConsumer implements ValueConsumer {
    @Override
    public final void accept(Object obj) {
        // Only the type is checked; the value is ignored
        StateValue value = (StateValue) obj;
    }
}
