/*
 * Holds an immutable list of ad groups and answers which group applies at a playback position.
 * Groups below removedAdGroupCount are no longer stored: getAdGroup hands out one shared
 * placeholder with zero ads for them, so logical indexes stay stable while adGroups keeps only the
 * rest. Both position lookups walk indexes through getAdGroup and ask each AdGroup's per-ad states
 * whether anything is left to play. A state and its groups can be rebuilt from a Bundle keyed by
 * small integers in base 36, and adsId always comes back as null.
 */
package galvezo;

import android.net.Uri;
import android.os.Bundle;

import util.Assertions;
import util.Util;

import media.Bundleable;

import java.util.ArrayList;
import java.util.Arrays;

public final class GalveZoState implements Bundleable {
    public static final Creator<GalveZoState> CREATOR = bundle -> fromBundle(bundle);
    /**
     * Matches what fromBundle builds from an empty bundle: no groups, resume position 0, the same
     * duration sentinel, none removed and a null adsId. Such a bundle therefore yields a state
     * equal to EMPTY.
     */
    public static final GalveZoState EMPTY = new GalveZoState(null,new AdGroup[0],0,-9223372036854775807L,0);
    /**
     * Includes removed groups, so valid getAdGroup indexes run from 0 to adGroupCount - 1; 3
     * stored plus 2 removed gives 5.
     */
    public final int adGroupCount;
    public final long adResumePositionUs;
    /**
     * Array position i holds logical index i + removedAdGroupCount.
     */
    private final AdGroup[] adGroups;
    public final Object adsId;
    public final long contentDurationUs;
    /**
     * Built as withAdCount(0), so count is 0 and both hasPlayableAds and hasUnplayedAds return
     * false; neither lookup ever returns a removed index.
     */
    private static final AdGroup placeholderAdGroup = new AdGroup(0).withAdCount(0);
    public final int removedAdGroupCount;

    /**
     * The array is kept by reference, not copied, so it must not be changed after construction.
     */
    private GalveZoState(Object adsId, AdGroup[] adGroups, long adResumePositionUs,long contentDurationUs,int removedAdGroupCount) {

        this.adsId = adsId;
        this.adResumePositionUs = adResumePositionUs;
        this.contentDurationUs = contentDurationUs;
        this.adGroupCount = adGroups.length + removedAdGroupCount;
        this.adGroups = adGroups;
        this.removedAdGroupCount = removedAdGroupCount;
    }

    /**
     * Missing keys fall back to no groups, resume position 0, the duration sentinel and none
     * removed. Nested bundles are decoded by AdGroup.CREATOR in list order.
     */
    private static GalveZoState fromBundle(Bundle bundle) {
        AdGroup[] adGroups;
        ArrayList<Bundle> adGroupBundleList = bundle.getParcelableArrayList(intToKeyString(1));
        if (adGroupBundleList == null) {
            adGroups = new AdGroup[0];
        } else {
            adGroups = new AdGroup[adGroupBundleList.size()];
            for (int i = 0; i < adGroupBundleList.size(); i++) {
                adGroups[i] = AdGroup.CREATOR.fromBundle(adGroupBundleList.get(i));
            }
        }
        long adResumePositionUs = bundle.getLong(intToKeyString(2), /* defaultValue= */ 0);
        long contentDurationUs = bundle.getLong(intToKeyString(3), /* defaultValue= */ -9223372036854775807L);
        int removedAdGroupCount = bundle.getInt(intToKeyString(4));
        return new GalveZoState(/* adsId= */ null, adGroups, adResumePositionUs, contentDurationUs,removedAdGroupCount);
    }
    /**
     * Tells whether the position still lies before the group, which keeps
     * getAdGroupIndexForPositionUs stepping back. Long.MIN_VALUE never qualifies. A group timed at
     * Long.MIN_VALUE is judged against the contentDurationUs argument, which shadows the field:
     * true when it equals the sentinel or exceeds the position. Otherwise the test is positionUs <
     * timeUs; 5,000,000 against a group at 10,000,000 gives true.
     */
    private boolean shouldPlayAdGroup(long positionUs, long contentDurationUs,int adGroupIndex) {

        if (positionUs == Long.MIN_VALUE) {
            return false;
        }
        long adGroupTimeUs = getAdGroup(adGroupIndex).timeUs;
        if (adGroupTimeUs == Long.MIN_VALUE) {
            return contentDurationUs == -9223372036854775807L|| positionUs < contentDurationUs;
        } else {
            return positionUs < adGroupTimeUs;
        }
    }
    /**
     * Keys 1 to 4 become "1" to "4".
     */
    private static String intToKeyString(int i) {
        return Integer.toString(i, 36);
    }
    /**
     * Indexes below removedAdGroupCount get the placeholder; others shift down, so with 2 removed,
     * index 3 reads adGroups[1]. An index at or above adGroupCount throws
     * ArrayIndexOutOfBoundsException.
     */
    public AdGroup getAdGroup(int adGroupIndex) {
        if (adGroupIndex < removedAdGroupCount) {
            return placeholderAdGroup;
        }
        return adGroups[adGroupIndex - removedAdGroupCount];
    }
    /**
     * Returns the first group after the position that still has a playable ad, or -1. It returns
     * -1 at once for Long.MIN_VALUE, or when durationUs is not the sentinel and the position has
     * reached it. The scan starts at removedAdGroupCount. Groups at 0, 10,000,000 and 20,000,000
     * with position 10,000,000 skip the first two, because the test is strictly greater, and
     * return 2 if that group is playable.
     */
    public int getAdGroupIndexAfterPositionUs(long positionUs, long durationUs) {
        if (positionUs == Long.MIN_VALUE || (durationUs != -9223372036854775807L && positionUs >= durationUs)) {
            return -1;
        }
        int index;
        for (index = removedAdGroupCount; index < adGroupCount; index++) {
            if ((getAdGroup(index).timeUs == Long.MIN_VALUE || getAdGroup(index).timeUs > positionUs)&& getAdGroup(index).hasPlayableAds()) {
                break;
            }
        }
        return index < adGroupCount ? index : -1;
    }
    /**
     * Stops at the latest group not after the position and returns it only if it has unplayed ads,
     * else -1. Groups at 0 and 10,000,000 with position 5,000,000 stop at index 0. Stopping on a
     * removed index gives -1 through the placeholder.
     */
    public int getAdGroupIndexForPositionUs(long positionUs, long periodDurationUs) {
        int index;
        for (index = adGroupCount-1; index >=0 && shouldPlayAdGroup(positionUs,periodDurationUs,index); index--) {
            // Step back over groups that still lie ahead of the position.
        }
        return index < 0 || !getAdGroup(index).hasUnplayedAds() ? -1 : index;
    }
    /**
     * Stored groups are compared element by element through AdGroup.equals; removed groups are
     * compared only by their count.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GalveZoState other = (GalveZoState) obj;
        return Util.areEqual(adsId, other.adsId)
                && adGroupCount == other.adGroupCount
                && adResumePositionUs == other.adResumePositionUs
                && contentDurationUs == other.contentDurationUs
                && removedAdGroupCount == other.removedAdGroupCount
                && Arrays.equals(adGroups, other.adGroups);
    }
    /**
     * Uses the fields that equals uses, so equal states hash alike; each long is narrowed to its
     * low 32 bits.
     */
    @Override
    public int hashCode() {
        int result = adGroupCount;
        result = 31 * result + (adsId == null ? 0 : adsId.hashCode());
        result = 31 * result + (int) adResumePositionUs;
        result = 31 * result + (int) contentDurationUs;
        result = 31 * result + removedAdGroupCount;
        result = 31 * result + Arrays.hashCode(adGroups);
        return result;
    }
    /**
     * Lists only the stored groups and writes each ad as a one-character state code plus its
     * duration. A state outside 0 to 4 prints as '?'.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("GalveZoState(adsId=")
                .append(adsId)
                .append(", adResumePositionUs=")
                .append(adResumePositionUs)
                .append(", adGroups=[");
        for (int i = 0; i < adGroups.length; i++) {
            result.append("adGroup(timeUs=").append(adGroups[i].timeUs).append(", ads=[");
            for (int j = 0; j < adGroups[i].states.length; j++) {
                result.append("ad(state=");
                switch (adGroups[i].states[j]) {
                    case 0:
                        result.append('_');
                        break;
                    case 1:
                        result.append('R');
                        break;
                    case 2:
                        result.append('S');
                        break;
                    case 3:
                        result.append('P');
                        break;
                    case 4:
                        result.append('!');
                        break;
                    default:
                        result.append('?');
                        break;
                }
                // Reads the duration at the state's index, so durationsUs must be at least as long
                // as states.
                result.append(", durationUs=").append(adGroups[i].durationsUs[j]).append(')');
                if (j < adGroups[i].states.length - 1) {
                    result.append(", ");
                }
            }
            result.append("])");
            if (i < adGroups.length - 1) {
                result.append(", ");
            }
        }
        result.append("])");
        return result.toString();
    }
    /**
     * One group of ads at timeUs, with parallel per-ad arrays of state, URI and duration.
     * Instances are never changed; withAdCount returns a new group. A count of -1 makes
     * hasPlayableAds and hasUnplayedAds return true without looking at states.
     */
    public static final class AdGroup implements Bundleable {
        public final int count;
        public final long contentResumeOffsetUs;
        public final boolean isServerSideInserted;
        public final long[] durationsUs;
        public final Uri[] uris;
        public final long timeUs;
        public final int[] states;
        public static final Creator<AdGroup> CREATOR = bundle -> fromBundle(bundle);

        public AdGroup(long timeUs) {
            this(timeUs,-1,new int[0], new Uri[0], new long[0],0,false);
        }
        /**
         * Only states and uris are checked for equal length.
         */
        private AdGroup(long timeUs, int count, int[] states, Uri[] uris, long[] durationsUs, long contentResumeOffsetUs, boolean isServerSideInserted) {
            Assertions.checkArgument(states.length == uris.length);
            this.timeUs = timeUs;
            this.count = count;
            this.states = states;
            this.uris = uris;
            this.durationsUs = durationsUs;
            this.contentResumeOffsetUs = contentResumeOffsetUs;
            this.isServerSideInserted = isServerSideInserted;
        }

        /**
         * Grows the array to count, filling new slots with the duration sentinel, and never
         * shrinks it: length 2 with count 4 gives length 4, while count 1 keeps length 2.
         */
        private static long[] copyDurationsUsWithLength(long[] durationsUs, int count) {
            int oldDurationCount = durationsUs.length;
            int newDurationCount = Math.max(count, oldDurationCount);
            durationsUs = Arrays.copyOf(durationsUs, newDurationCount);
            Arrays.fill(durationsUs, oldDurationCount, newDurationCount, -9223372036854775807L);
            return durationsUs;
        }
        private static int[] copyStatesWithLength(int[] states, int count) {
            int oldStateCount = states.length;
            int newStateCount = Math.max(count, oldStateCount);
            states = Arrays.copyOf(states, newStateCount);
            Arrays.fill(states, oldStateCount, newStateCount, 0);
            return states;
        }

        /**
         * Missing arrays become empty, and a missing count becomes -1, as in the one-argument
         * constructor. Other missing values fall back to 0 or false.
         */
        private static AdGroup fromBundle(Bundle bundle) {
            long timeUs = bundle.getLong(toKeyString(0));
            int count = bundle.getInt(toKeyString(1), -1/* defaultValue= */);
            ArrayList<Uri> uriList = bundle.getParcelableArrayList(toKeyString(2));
            int[] states = bundle.getIntArray(toKeyString(3));
            long[] durationsUs = bundle.getLongArray(toKeyString(4));
            long contentResumeOffsetUs = bundle.getLong(toKeyString(5));
            boolean isServerSideInserted = bundle.getBoolean(toKeyString(6));
            return new AdGroup(timeUs,
                    count,
                    states == null ? new int[0] : states,
                    uriList == null ? new Uri[0] : uriList.toArray(new Uri[0]),
                    durationsUs == null ? new long[0] : durationsUs,
                    contentResumeOffsetUs,
                    isServerSideInserted);
        }

        private static String toKeyString(int i) {
            return Integer.toString(i, 36);
        }

        public int getFirstAdIndexToPlay() {
            return getNextAdIndexToPlay(-1);
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            AdGroup adGroup = (AdGroup) obj;
            return timeUs == adGroup.timeUs
                    && count == adGroup.count
                    && Arrays.equals(uris, adGroup.uris)
                    && Arrays.equals(states, adGroup.states)
                    && Arrays.equals(durationsUs, adGroup.durationsUs)
                    && contentResumeOffsetUs == adGroup.contentResumeOffsetUs
                    && isServerSideInserted == adGroup.isServerSideInserted;
        }
        /**
         * Returns the first index after lastPlayedAdIndex whose state is 0 or 1, or the first
         * index not below states.length. A server-side inserted group always gives
         * lastPlayedAdIndex + 1 whatever the states, so after ad 2 it returns 3.
         */
        public int getNextAdIndexToPlay(int lastPlayedAdIndex) {
            int nextAdIndexToPlay = lastPlayedAdIndex + 1;
            while (nextAdIndexToPlay < states.length) {
                if (isServerSideInserted
                        || states[nextAdIndexToPlay] == 0
                        || states[nextAdIndexToPlay] == 1) {
                    // States 0 and 1 count as not yet played.
                    break;
                }
                nextAdIndexToPlay++;
            }
            return nextAdIndexToPlay;
        }

        /**
         * Only the first count states are examined, so count 0 gives false.
         */
        public boolean hasUnplayedAds() {
            if (count == -1) {
                return true;
            }
            for (int i = 0; i < count; i++) {
                if (states[i] == 0
                        || states[i] == 1) {
                    return true;
                }
            }
            return false;
        }
        @Override
        public int hashCode() {
            int result = count;
            result = 31 * result + (int) (timeUs ^ (timeUs >>> 32));
            result = 31 * result + Arrays.hashCode(uris);
            result = 31 * result + Arrays.hashCode(states);
            result = 31 * result + Arrays.hashCode(durationsUs);
            result = 31 * result + (int) (contentResumeOffsetUs ^ (contentResumeOffsetUs >>> 32));
            result = 31 * result + (isServerSideInserted ? 1 : 0);
            return result;
        }
        /**
         * Compares the first playable index with count rather than states.length. States [3, 0]
         * with count 2 give index 1, and 1 < 2 yields true.
         */
        public boolean hasPlayableAds() {
            return count == -1 || getFirstAdIndexToPlay() < count;
        }

        /**
         * Keeps existing entries. States and durations only grow, with new slots set to 0 and to
         * the sentinel; uris is copied to exactly adCount entries, any new ones null.
         */
        public AdGroup withAdCount(int adCount) {
            int[] states = copyStatesWithLength(this.states, adCount);
            long[] durationsUs = copyDurationsUsWithLength(this.durationsUs, adCount);
            Uri[] uris = Arrays.copyOf(this.uris, adCount);

            return new AdGroup(timeUs, adCount, states, uris, durationsUs, contentResumeOffsetUs, isServerSideInserted);
        }
    }
}
