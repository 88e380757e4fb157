// Stand-in for the host platform's serialization helpers (the login package's copy): the same as
// kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}
