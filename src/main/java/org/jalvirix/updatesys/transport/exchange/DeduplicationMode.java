package org.jalvirix.updatesys.transport.exchange;

public enum DeduplicationMode {
    NONE,
    INTRA,
    INTER;

    /**
     * if we want to INTRA deduplicate, then we don't want to permit INTER deduplication. If we don't want deduplication at all, then we
     * we don't want to permit any deduplication
     * 
     * NONE supercedes INTRA supercedes INTER
     * 
     * @param value
     * @return the more restrictive of this mode and value, NONE if value is null
     */
    public final DeduplicationMode get(DeduplicationMode value) {
        if (value == null) {
            return NONE;
        }
        return values()[Math.min(this.ordinal(), value.ordinal())];
    }

    /**
     * 
     * @param max
     * @param value
     * @return the more restrictive of both modes, NONE if max is null
     */
    public final static DeduplicationMode get(DeduplicationMode max, DeduplicationMode value) {
        if (max == null) {
            return NONE;
        }
        return max.get(value);
    }
}
