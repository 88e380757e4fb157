// Stand-in for the host platform's metadata API: a multi-select field; its value is ",A,B,".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class MulComboProp extends ComboProp {
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        if (ref != null) {
            for (String v : ref.split(",")) {
                items.add(new ValueMapItem(v.trim()));
            }
        }
        return items;
    }
}
