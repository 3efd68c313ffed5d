package app.proxy2;

import io.github.evokelektrique.tunnelforge.TunnelVpnService;

import java.util.List;
import java.util.NoSuchElementException;

public final class ShareCallbackSource implements j1.p_2 {
    public final int kind;
    public final Object payload;

    public ShareCallbackSource(Object source, int kind) {
        this.kind = kind;
        this.payload = source;
    }

    /**
     * The kind selects the callback. 0 forwards to the service's native callback, 1 searches with
     * the char array, and any other kind searches with the list of strings.
     */
    @Override
    public final Object g(Object index, Object oldIndex) {
        switch (kind) {
            case 0 -> {
                return TunnelVpnService.handleNativeCallback(
                    (TunnelVpnService) payload,
                    (Integer) index,
                    (String) oldIndex
                );
            }
            case 1 -> {
                char[] chars = (char[]) payload;
                CharSequence sequence = (CharSequence) index;
                int startIndex = (Integer) oldIndex;
                int found = q1.h_2.b0(sequence, chars, startIndex, false);
                if (found < 0) {
                    return null;
                }
                // A kind-1 hit always reports a length of 1 together with the found index. A
                // negative result returns null.
                return new W0.b_2(Integer.valueOf(found), Integer.valueOf(1));
            }
            default -> {
                List list = (List) payload;
                CharSequence chars = (CharSequence) index;
                int index2 = (Integer) oldIndex;
                W0.b_2 matchRange = null;
                // A single-entry list uses one direct search from the given index. Larger lists
                // are scanned position by position.
                if (list.size() == 1) {
                    if (list.size() == 0) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (list.size() != 1) {
                        throw new IllegalArgumentException("List has more than one element.");
                    }
                    String delimiterSingle = (String) list.get(0);
                    int single = q1.h_2.a0(chars, delimiterSingle, index2, 4);
                    if (single >= 0) {
                        matchRange = new W0.b_2(Integer.valueOf(single), delimiterSingle);
                    }
                } else {
                    // A negative start index is clamped to 0 before the scan.
                    index2 = (index2 < 0) ? 0 : index2;
                    n1.a_2 intProgression = new n1.c_2(index2, chars.length(), 1);
                    int step = intProgression.g;
                    int last = intProgression.f;
                    // The String and CharSequence loops differ only in the per-position check and
                    // must be kept in step.
                    if (chars instanceof String) {
                        if ((step > 0 && index2 <= last) || (step < 0 && last <= index2)) {
                            while (true) {
                                String delimiter = null;
                                // List order decides ties: at each position the first accepted
                                // entry wins, even if a later entry is longer.
                                for (Object next : list) {
                                    String candidate = (String) next;
                                    String text = (String) chars;
                                    if (q1.p_2.R(0, index2, candidate.length(), candidate, text, false)) {
                                        delimiter = candidate;
                                        break;
                                    }
                                }
                                if (delimiter != null) {
                                    matchRange = new W0.b_2(Integer.valueOf(index2), delimiter);
                                    break;
                                }
                                if (index2 == last) {
                                    break;
                                }
                                index2 += step;
                            }
                        }
                    } else {
                        if ((step > 0 && index2 <= last) || (step < 0 && last <= index2)) {
                            while (true) {
                                String delimiter = null;
                                for (Object next : list) {
                                    String candidate = (String) next;
                                    if (q1.h_2.f0(candidate, false, 0, chars, index2, candidate.length())) {
                                        delimiter = candidate;
                                        break;
                                    }
                                }
                                if (delimiter != null) {
                                    matchRange = new W0.b_2(Integer.valueOf(index2), delimiter);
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
                    // The result holds the position and the length of the accepted string, not the
                    // string itself.
                    return new W0.b_2(matchRange.b, Integer.valueOf(((String) matchRange.f).length()));
                }
                return null;
            }
        }
    }
}
