// Stand-in for the host platform's validation API: how grave a message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
