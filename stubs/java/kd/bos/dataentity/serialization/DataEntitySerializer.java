// Stand-in for the host platform: serializes a data entity as JSON text.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
    public static String serializerToString(Object entity, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(entity);
    }
}
