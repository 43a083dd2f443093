package kd.bos.dataentity.metadata;

/** Stand-in of the host platform for running the project here: a field of an entity type. */
public interface IDataEntityProperty {

    String getName();
}
