/*
 * Checks how GalveZoState and AdGroup restore from Bundles and how they answer lookups. The
 * adGroup and state helpers write the numbered keys and restore through the CREATORs. Removed
 * groups are passed only as a count and come back as placeholders ahead of the given groups. In
 * sample, index 0 is a placeholder, 1 the played group at 0, 2 the group at 10 s and 3 the end
 * group at Long.MIN_VALUE.
 */
package galvezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import galvezo.GalveZoState.AdGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalveZoStateTest {
    /**
     * Long.MIN_VALUE + 1, so it stays apart from Long.MIN_VALUE, the end group's time; it is
     * passed where the content duration is unset.
     */
    private static final long UNSET = -9223372036854775807L;

    /** A group Bundle as a caller writes it: keys "0" to "4", one URI per state. */
    public static Bundle adGroup(long timeUs, int... states) {
        Bundle adGroup = new Bundle();
        adGroup.putLong("0", timeUs);
        adGroup.putInt("1", states.length);
        // One EMPTY URI per ad, so uris, states and durations all have the length written under
        // "1".
        adGroup.putParcelableArrayList("2", new ArrayList<>(Collections.nCopies(states.length, Uri.EMPTY)));
        adGroup.putIntArray("3", states);
        adGroup.putLongArray("4", new long[states.length]);
        return adGroup;
    }

    /**
     * Key "2" is the ad resume position, fixed at 7 here, as restoresFromBundle checks.
     */
    private static GalveZoState state(long contentDurationUs, int removedAdGroupCount, Bundle... adGroups) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("1", new ArrayList<>(Arrays.asList(adGroups)));
        bundle.putLong("2", 7L);
        bundle.putLong("3", contentDurationUs);
        bundle.putInt("4", removedAdGroupCount);
        return GalveZoState.CREATOR.fromBundle(bundle);
    }

    /** One removed group, then a played group at 0, two unplayed ads at 10 s and an end group. */
    private static GalveZoState sample(long contentDurationUs) {
        return state(contentDurationUs, 1,
                adGroup(0, 3), adGroup(10_000_000L, 0, 0), adGroup(Long.MIN_VALUE, 0));
    }

    @Test
    public void restoresFromBundle() {
        Bundle served = adGroup(5L, 0, 4);
        // Keys "5" and "6", which adGroup leaves out, carry the content resume offset and the
        // server-side flag.
        served.putLong("5", 9L);
        served.putBoolean("6", true);
        GalveZoState state = state(30L, 2, served);
        // Three groups: the two removed ones count too, so the given group lands at index 2.
        assertEquals(3, state.adGroupCount);
        assertEquals(2, state.removedAdGroupCount);
        assertEquals(7L, state.adResumePositionUs);
        assertEquals(30L, state.contentDurationUs);
        AdGroup adGroup = state.getAdGroup(2);
        assertEquals(5L, adGroup.timeUs);
        assertEquals(2, adGroup.count);
        assertArrayEquals(new int[] {0, 4}, adGroup.states);
        assertArrayEquals(new Uri[] {Uri.EMPTY, Uri.EMPTY}, adGroup.uris);
        assertEquals(9L, adGroup.contentResumeOffsetUs);
        assertTrue(adGroup.isServerSideInserted);
    }

    @Test
    public void missingKeysTakeDefaults() {
        // Every key is optional: an empty state Bundle equals EMPTY, and an empty group Bundle
        // gives count -1 with empty arrays.
        assertEquals(GalveZoState.EMPTY, GalveZoState.CREATOR.fromBundle(new Bundle()));
        AdGroup adGroup = AdGroup.CREATOR.fromBundle(new Bundle());
        assertEquals(-1, adGroup.count);
        assertEquals(0, adGroup.states.length);
        assertEquals(0, adGroup.uris.length);
        assertEquals(0, adGroup.durationsUs.length);
    }

    @Test
    public void findsGroupAfterPosition() {
        assertEquals(2, sample(30_000_000L).getAdGroupIndexAfterPositionUs(5_000_000L, 30_000_000L));
    }

    @Test
    public void findsGroupForPosition() {
        // At 15 s the group at 10 s still has unplayed ads, so it is the group for that position.
        assertEquals(2, sample(30_000_000L).getAdGroupIndexForPositionUs(15_000_000L, 30_000_000L));
    }

    @Test
    public void describesAndComparesStates() {
        GalveZoState state = state(UNSET, 0, adGroup(10L, 0, 1, 2, 3, 4, 5));
        // Ad states 0 to 5 print as _, R, S, P, ! and ?.
        assertEquals("GalveZoState(adsId=null, adResumePositionUs=7, adGroups=[adGroup(timeUs=10, ads=["
                + "ad(state=_, durationUs=0), ad(state=R, durationUs=0), ad(state=S, durationUs=0), "
                + "ad(state=P, durationUs=0), ad(state=!, durationUs=0), ad(state=?, durationUs=0)])])",
                state.toString());
        GalveZoState same = state(UNSET, 0, adGroup(10L, 0, 1, 2, 3, 4, 5));
        assertEquals(state, same);
        assertEquals(state.hashCode(), same.hashCode());
        // Equality takes in both the ad states and the removed-group count: changing either one
        // breaks it.
        assertNotEquals(state, state(UNSET, 0, adGroup(10L, 0, 1, 2, 3, 4, 4)));
        assertNotEquals(state, state(UNSET, 1, adGroup(10L, 0, 1, 2, 3, 4, 5)));
    }

    @Test
    public void growsAdCount() {
        // Growing from one ad to three gives the new ads state 0, duration UNSET and a null URI;
        // index 0 has state 3, so index 1 plays first.
        AdGroup adGroup = AdGroup.CREATOR.fromBundle(adGroup(10L, 3)).withAdCount(3);
        assertEquals(3, adGroup.count);
        assertArrayEquals(new int[] {3, 0, 0}, adGroup.states);
        assertArrayEquals(new long[] {0, UNSET, UNSET}, adGroup.durationsUs);
        assertArrayEquals(new Uri[] {Uri.EMPTY, null, null}, adGroup.uris);
        assertEquals(1, adGroup.getFirstAdIndexToPlay());
        assertTrue(adGroup.hasPlayableAds());
    }

    @Test
    public void picksNextAdToPlay() {
        AdGroup adGroup = AdGroup.CREATOR.fromBundle(adGroup(10L, 3, 1, 2, 0));
        assertEquals(1, adGroup.getFirstAdIndexToPlay());
        // With states 3, 1, 2, 0, index 2 (state 2) is passed over, so the ad after 1 is 3; after
        // 3 the answer is 4, the count, meaning none is left.
        assertEquals(3, adGroup.getNextAdIndexToPlay(1));
        assertEquals(4, adGroup.getNextAdIndexToPlay(3));
        assertTrue(adGroup.hasUnplayedAds());
        assertTrue(adGroup.hasPlayableAds());
    }

    @Test
    public void endGroupIsAheadUntilKnownDuration() {
        GalveZoState known = sample(30_000_000L);
        // With a known 30 s duration, the end group lies after 20 s but not after 30 s, and at 30
        // s it is the group for the position.
        assertEquals(3, known.getAdGroupIndexAfterPositionUs(20_000_000L, 30_000_000L));
        assertEquals(-1, known.getAdGroupIndexAfterPositionUs(30_000_000L, 30_000_000L));
        assertEquals(3, known.getAdGroupIndexForPositionUs(30_000_000L, 30_000_000L));
        GalveZoState unset = sample(UNSET);
        // With the duration UNSET, the end group stays ahead even at 40 s, and the group for 40 s
        // is still index 2 at 10 s.
        assertEquals(3, unset.getAdGroupIndexAfterPositionUs(40_000_000L, UNSET));
        assertEquals(2, unset.getAdGroupIndexForPositionUs(40_000_000L, UNSET));
    }

    @Test
    public void removedGroupsArePlaceholdersAndSkipped() {
        GalveZoState state = state(UNSET, 2, adGroup(10L, 0));
        // Both placeholders are one shared group with no ads, and both lookups skip them.
        assertSame(state.getAdGroup(0), state.getAdGroup(1));
        assertEquals(0, state.getAdGroup(0).count);
        assertFalse(state.getAdGroup(0).hasUnplayedAds());
        assertEquals(-1, state.getAdGroupIndexForPositionUs(5L, UNSET));
        assertEquals(2, state.getAdGroupIndexAfterPositionUs(5L, UNSET));
    }

    @Test
    public void positionAtEndOfSource() {
        GalveZoState state = sample(UNSET);
        // At position Long.MIN_VALUE, the end group's own time, no group follows, and the end
        // group is the one for the position.
        assertEquals(-1, state.getAdGroupIndexAfterPositionUs(Long.MIN_VALUE, UNSET));
        assertEquals(3, state.getAdGroupIndexForPositionUs(Long.MIN_VALUE, UNSET));
    }

    @Test
    public void serverSideInsertedGroupPlaysNextIndexWhateverItsState() {
        Bundle bundle = adGroup(10L, 3, 2);
        bundle.putBoolean("6", true);
        AdGroup adGroup = AdGroup.CREATOR.fromBundle(bundle);
        // States 3 and 2 would pass both ads over, but with key "6" set, play starts at 0 and
        // moves to the next index.
        assertEquals(0, adGroup.getFirstAdIndexToPlay());
        assertEquals(1, adGroup.getNextAdIndexToPlay(0));
        assertTrue(adGroup.hasPlayableAds());
        assertFalse(adGroup.hasUnplayedAds());
    }

    @Test
    public void unsetCountHasUnplayedAndPlayableAds() {
        AdGroup adGroup = new AdGroup(10L);
        assertEquals(-1, adGroup.count);
        assertTrue(adGroup.hasUnplayedAds());
        assertTrue(adGroup.hasPlayableAds());
    }

    @Test
    public void groupWithAllAdsPlayedOrSkippedIsPassedOver() {
        // Ads in states 3 and 2 give a first index of 2, equal to the count, so this group is
        // passed over by both lookups.
        GalveZoState state = state(UNSET, 0, adGroup(10L, 3, 2), adGroup(20L, 0));
        AdGroup done = state.getAdGroup(0);
        assertEquals(2, done.getFirstAdIndexToPlay());
        assertFalse(done.hasUnplayedAds());
        assertFalse(done.hasPlayableAds());
        assertEquals(1, state.getAdGroupIndexAfterPositionUs(0L, UNSET));
        assertEquals(-1, state.getAdGroupIndexForPositionUs(15L, UNSET));
    }
}
