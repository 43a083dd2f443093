/* Stand-in of the host platform for running the project here: the texts a page keeps while it is open. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
