/*
 * Checks that lookupLabel(i) returns entries[i] for every index of LabelTable's entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LabelTableTest {
    @Test
    public void lookupLabelReturnsTheEntryThatTheNumberNames() {
        for (int i = 0; i < LabelTable.entries.length; i++) {
            assertEquals(LabelTable.entries[i], LabelTable.lookupLabel(i));
        }
    }
}
