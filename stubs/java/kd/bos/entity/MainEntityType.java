// Stand-in for the host platform's metadata API: an entity (a bill or base data) with its
// operations, as an entity definition under metadata/ gives them.
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    /** One operation of the entity: its type and the plug-ins and validators bound to it. */
    public static class Operation {
        public String key;
        public String type;
        public String name;
        public List<String> plugins;
        public List<String> validators;
    }

    private final Map<String, Operation> operations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private String importPlugin;

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }

    public String getImportPlugin() {
        return importPlugin;
    }

    public void setImportPlugin(String importPlugin) {
        this.importPlugin = importPlugin;
    }

    /** The field that operations such as submit and audit set: billstatus on bills, status on base data. */
    public String getStatusField() {
        if (getProperty("billstatus") != null) {
            return "billstatus";
        }
        return getProperty("status") != null ? "status" : null;
    }
}
