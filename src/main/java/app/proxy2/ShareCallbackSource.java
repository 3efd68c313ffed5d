/*
 * Serves as a two-argument callback whose behavior is picked by kind. Kind 0 forwards an integer
 * and a string to TunnelVpnService.handleNativeCallback for the payload service. Kind 1 finds the
 * next occurrence of any payload character, and the default kind finds the next occurrence of any
 * payload string. Both search kinds take the text and a start index and return a Pair of match
 * index and match length, or null when nothing matches.
 */
package app.proxy2;

import io.github.evokelektrique.tunnelforge.TunnelVpnService;

import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class ShareCallbackSource implements Function2 {
    public final int kind;
    public final Object payload;

    public ShareCallbackSource(Object source, int kind) {
        this.kind = kind;
        this.payload = source;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0 -> {
                return TunnelVpnService.handleNativeCallback(
                    (TunnelVpnService) payload,
                    (Integer) p1,
                    (String) p2
                );
            }
            case 1 -> {
                char[] chars = (char[]) payload;
                CharSequence sequence = (CharSequence) p1;
                int startIndex = (Integer) p2;
                // The search is case-sensitive, and a single character always matches with length
                // 1; for example, payload {',', ';'} on "a;b" from 0 gives Pair(1, 1).
                int found = StringsKt.indexOfAny(sequence, chars, startIndex, false);
                if (found < 0) {
                    return null;
                }
                return new Pair(Integer.valueOf(found), Integer.valueOf(1));
            }
            default -> {
                List list = (List) payload;
                CharSequence chars = (CharSequence) p1;
                int index2 = (Integer) p2;
                Pair matchRange = null;
                // With exactly one delimiter the search is a plain indexOf, and the Pair carries
                // the delimiter itself until its length is taken below.
                if (list.size() == 1) {
                    if (list.size() == 0) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (list.size() != 1) {
                        throw new IllegalArgumentException("List has more than one element.");
                    }
                    String delimiterSingle = (String) list.get(0);
                    int single = StringsKt.indexOf(chars, delimiterSingle, index2, false);
                    if (single >= 0) {
                        matchRange = new Pair(Integer.valueOf(single), delimiterSingle);
                    }
                } else {
                    // Negative start indices are clamped to 0 only on this multi-delimiter path.
                    index2 = (index2 < 0) ? 0 : index2;
                    // IntRange has step 1 and a last value equal to the text length, so every
                    // position from the start through the length is tried; a start beyond the
                    // length leaves the loop unentered and yields null.
                    IntProgression intProgression = new IntRange(index2, chars.length());
                    int step = intProgression.getStep();
                    int last = intProgression.getLast();
                    if (chars instanceof String) {
                        if ((step > 0 && index2 <= last) || (step < 0 && last <= index2)) {
                            while (true) {
                                String delimiter = null;
                                // Delimiters are tried in list order, and the first one matching
                                // at a position wins, even if a longer one also matches there; for
                                // example, ["a", "ab"] on "xab" from 0 matches "a" at 1.
                                for (Object next : list) {
                                    String candidate = (String) next;
                                    String text = (String) chars;
                                    if (StringsKt.regionMatches(candidate, 0, text, index2, candidate.length(), false)) {
                                        delimiter = candidate;
                                        break;
                                    }
                                }
                                if (delimiter != null) {
                                    matchRange = new Pair(Integer.valueOf(index2), delimiter);
                                    break;
                                }
                                if (index2 == last) {
                                    break;
                                }
                                index2 += step;
                            }
                        }
                    } else {
                        // The same scan as above, for CharSequence text that is not a String.
                        if ((step > 0 && index2 <= last) || (step < 0 && last <= index2)) {
                            while (true) {
                                String delimiter = null;
                                for (Object next : list) {
                                    String candidate = (String) next;
                                    if (StringsKt.regionMatches((CharSequence) candidate, 0, chars, index2, candidate.length(), false)) {
                                        delimiter = candidate;
                                        break;
                                    }
                                }
                                if (delimiter != null) {
                                    matchRange = new Pair(Integer.valueOf(index2), delimiter);
                                    break;
                                }
                                if (index2 == last) {
                                    break;
                                }
                                index2 += step;
                            }
                        }
                    }
                }
                if (matchRange != null) {
                    // The match is reported as position and delimiter length; for example, ";;"
                    // found at 4 gives Pair(4, 2).
                    return new Pair(matchRange.getFirst(), Integer.valueOf(((String) matchRange.getSecond()).length()));
                }
                return null;
            }
        }
    }
}
