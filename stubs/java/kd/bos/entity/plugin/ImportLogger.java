// Stand-in for the host platform's import log: messages by row number, and the rows that failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private final TreeSet<Integer> failed = new TreeSet<>();
    private Integer current;

    public ImportLogger log(Integer row, String message) {
        current = row;
        messages.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger fail() {
        if (current != null) {
            failed.add(current);
        }
        return this;
    }

    public ImportLogger fail(Integer row) {
        failed.add(row);
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public TreeSet<Integer> getFailed() {
        return failed;
    }
}
