// Stand-in for the Paper API (not served here): the value types a persistent data container holds.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);

    Class<C> getComplexType();

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
