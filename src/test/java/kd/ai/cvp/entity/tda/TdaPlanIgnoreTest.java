/*
 * Checks the two code lookups of TdaPlanIgnore: a code given twice yields its name twice, an
 * unknown code is dropped without error, and null or empty input gives an empty list rather than
 * null.
 */
package kd.ai.cvp.entity.tda;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TdaPlanIgnoreTest {

    @Test
    public void lookupsFollowTheEnumOrderRepeatARepeatedCodeAndSkipAnUnknownOne() {
        // Four codes in, three names out: one code is skipped as unknown and the repeated one
        // appears twice, so the output length need not match the input.
        assertEquals(Arrays.asList("footeritem", "contentsitem", "contentsitem"),
                TdaPlanIgnore.getKeyListByValue(Arrays.asList(3, 9, 1, 3)));
        assertEquals(Arrays.asList("footer", "header"), TdaPlanIgnore.getEntityStrListByValue(Arrays.asList(2, 1)));
    }

    @Test
    public void nullOrEmptyGivesAnEmptyList() {
        // Null input must not throw, and the result must equal an empty list.
        assertEquals(Collections.emptyList(), TdaPlanIgnore.getKeyListByValue(null));
        assertEquals(Collections.emptyList(), TdaPlanIgnore.getEntityStrListByValue(Collections.emptyList()));
    }
}
