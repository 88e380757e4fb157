// Stand-in for the host platform's data API: a text in the user's language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
