// Stand-in for the host platform's IDataEntityProperty (kd.bos.dataentity.metadata): a property by name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
