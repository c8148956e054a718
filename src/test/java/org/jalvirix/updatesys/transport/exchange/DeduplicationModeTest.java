package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DeduplicationModeTest {
    @Test
    void theMoreRestrictiveModeWinsAndNullMeansNone() {
        assertEquals(DeduplicationMode.INTRA, DeduplicationMode.get(DeduplicationMode.INTRA, DeduplicationMode.INTER));
        assertEquals(DeduplicationMode.NONE, DeduplicationMode.get(DeduplicationMode.INTER, DeduplicationMode.NONE));
        assertEquals(DeduplicationMode.NONE, DeduplicationMode.get(null, DeduplicationMode.INTER));
        assertEquals(DeduplicationMode.NONE, DeduplicationMode.INTER.get(null));
    }
}
