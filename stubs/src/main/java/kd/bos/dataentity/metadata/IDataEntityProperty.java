/* Stand-in of the host platform for running the project here: a field of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
