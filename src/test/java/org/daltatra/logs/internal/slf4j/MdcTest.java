/*
 * Checks that SLF4J's MDC, with Log4j2 usable, reads and writes ThreadContext for its map and
 * keeps per-key deques apart from it.
 */
package org.daltatra.logs.internal.slf4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/** Job 6: with Log4j2 usable, MDC goes to ThreadContext and the by-key deques still work. */
class MdcTest {

    @Test
    void mdcGoesToThreadContextWithDequesByKey() {
        assertInstanceOf(ThreadContextMdc.class, MDC.getMDCAdapter());
        MDC.put("user", "ann");
        assertEquals("ann", ThreadContext.get("user"));
        // setContextMap replaces the map, so user is gone afterwards.
        MDC.setContextMap(Map.of("order", "7"));
        assertNull(MDC.get("user"));
        assertEquals(Map.of("order", "7"), MDC.getCopyOfContextMap());

        MDC.pushByKey("step", "one");
        MDC.pushByKey("step", "two");
        // The deque lists the newest push first.
        assertEquals(List.of("two", "one"), List.copyOf(MDC.getMDCAdapter().getCopyOfDequeByKey("step")));
        assertEquals("two", MDC.popByKey("step"));
        MDC.getMDCAdapter().clearDequeByKey("step");
        // After clearDequeByKey the copy is an empty deque, not null, or List.copyOf would throw.
        assertEquals(List.of(), List.copyOf(MDC.getMDCAdapter().getCopyOfDequeByKey("step")));
        MDC.clear();
        assertEquals(Map.of(), ThreadContext.getContext());
    }
}
