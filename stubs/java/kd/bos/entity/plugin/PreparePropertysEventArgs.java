// Stand-in for the host platform's operation events: the fields a plug-in asks to be loaded. This
// stand-in loads whole records, so the list is only kept.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
