/*
 * Picks a default severity for a threat from its numeric threatType by running the type through a
 * cascade of nested inequality checks, logging each decision through ZLog. A match at one level
 * leaves the nested ifs and falls to the return that closes that level's block. Matches in the
 * checks from the outermost down to the type-9 test give LOW, the next band gives IMPORTANT, then
 * CRITICAL, and every type that passes all of these ends as HIDDEN. Two static counters change as
 * the method and log() run, and at some levels their parity picks which code is compared.
 */
package com.prinevia.zdetection;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zlog.ZLog;

/**
 * Overrides only getDefaultSeverity and reads the threatType field inherited from
 * ThreatResponseEntry.
 */
public class DefaultSeverityResolver extends ThreatResponseEntry {
    /**
     * Prefix for every log line, so each message is written as "a: " followed by the text.
     */
    private static final String logTag = "a";
    // Counters updated as the code runs; their parity picks between branches.
    private static int phase = 1;
    /**
     * cursor starts at (1 + 55) % 128 = 56; every later update takes a non-negative sum modulo
     * 128, so both counters stay within 0..127.
     */
    private static int cursor = ((phase + 55) % 128);

    /**
     * Package-private; the number is passed unchanged to the ThreatResponseEntry constructor.
     */
    DefaultSeverityResolver(Integer num) {
        super(num);
    }

    /**
     * Writes at info level, then sets phase to (cursor + 115) % 128, so each log call shifts the
     * state that later parity tests read; with cursor 56, phase becomes 171 % 128 = 43.
     */
    private static void log(String str) {
        ZLog.i(logTag + ": " + str);
        int i = (cursor + 116) - 1;
        phase = i % 128;
    }

    // Maps the threat type to its default severity; types not listed are hidden.
    @Override
    protected ThreatSeverity getDefaultSeverity() {
        // Logs before any check, which also advances phase before the first counter update below.
        log("getDefaultSeverity()");
        // Types 66, 67, 80 and 70 skip the whole cascade and reach the LOW return at the end.
        if (this.threatType != 66 && this.threatType != 67 && this.threatType != 80 && this.threatType != 70) {
            int i = cursor;
            // ((i | 27) << 1) - (i ^ 27) equals i + 27 because i | 27 is (i ^ 27) + (i & 27); the
            // other shift, and, or and xor forms in this method reduce the same way to a counter
            // plus a constant, so with cursor 56 phase becomes 83.
            int i2 = ((i | 27) << 1) - (i ^ 27);
            phase = i2 % 128;
            // 76, 0, 2 and 20 also fall straight to LOW.
            if (this.threatType != 76 && this.threatType != 0 && this.threatType != 2 && this.threatType != 20) {
                int i3 = phase;
                int i4 = (i3 ^ 33) + ((i3 & 33) << 1);
                cursor = i4 % 128;
                // An odd sum compares with 0 and an even sum with 1; 0 was already caught above,
                // so this test only matters for type 1, which lands in LOW on an even sum and
                // otherwise continues down the cascade.
                if (i4 % 2 != 0 ? this.threatType != 0 : this.threatType != 1) {
                    // 19 and 3 end in LOW.
                    if (this.threatType != 19 && this.threatType != 3) {
                        int i5 = phase;
                        int i6 = ((i5 | 45) << 1) - (i5 ^ 45);
                        cursor = i6 % 128;
                        // 9 is the last LOW code; a type passing this test can no longer get LOW.
                        if (this.threatType != 9) {
                            // From here until the type-71 test, a match falls to the IMPORTANT
                            // return; 18, 6, 7 and 10 are the first such codes.
                            if (this.threatType != 18 && this.threatType != 6 && this.threatType != 7 && this.threatType != 10) {
                                int i7 = (cursor + 12) - 1;
                                phase = i7 % 128;
                                if (this.threatType != 25) {
                                    int i8 = phase;
                                    int i9 = (i8 & 37) + (i8 | 37);
                                    cursor = i9 % 128;
                                    // These six codes give IMPORTANT; because 50 leaves here
                                    // unconditionally, the later even-parity test against 50 can
                                    // never match.
                                    if (this.threatType != 29 && this.threatType != 32 && this.threatType != 44
                                            && this.threatType != 84 && this.threatType != 47 && this.threatType != 50) {
                                        int i10 = cursor;
                                        int i11 = (i10 ^ 33) + ((i10 & 33) << 1);
                                        phase = i11 % 128;
                                        if (this.threatType != 49) {
                                            int i12 = cursor;
                                            int i13 = (i12 ^ 31) + ((i12 & 31) << 1);
                                            phase = i13 % 128;
                                            // An even sum compares with 109 and an odd one with
                                            // 51, while 89 is always tested; a match gives
                                            // IMPORTANT, and 109 otherwise travels on to the later
                                            // 109/26 test.
                                            if ((i13 % 2 == 0 ? this.threatType != 109 : this.threatType != 51) && this.threatType != 89) {
                                                int i14 = phase;
                                                int i15 = (i14 & 95) + (i14 | 95);
                                                cursor = i15 % 128;
                                                if (this.threatType != 78 && this.threatType != 79) {
                                                    int i16 = cursor;
                                                    int i17 = (i16 ^ 61) + ((i16 & 61) << 1);
                                                    phase = i17 % 128;
                                                    // 71 is the last IMPORTANT code: type 71 passes
                                                    // every earlier set, fails only here, and returns
                                                    // IMPORTANT.
                                                    if (this.threatType != 71) {
                                                        // From here down to the 88/55 test a match falls to
                                                        // the CRITICAL return; type 4 is the first.
                                                        if (this.threatType != 4) {
                                                            int i18 = cursor;
                                                            int i19 = (i18 & 83) + (i18 | 83);
                                                            phase = i19 % 128;
                                                            // Only the odd branch can match, so type 11 is
                                                            // CRITICAL on an odd sum and otherwise continues
                                                            // toward the HIDDEN checks.
                                                            if (i19 % 2 == 0 ? this.threatType != 50 : this.threatType != 11) {
                                                                if (this.threatType != 72 && this.threatType != 73 && this.threatType != 12) {
                                                                    int i20 = (cursor + 26) - 1;
                                                                    phase = i20 % 128;
                                                                    // Parity picks 74 or 13, and 14 is tested every
                                                                    // time; any match returns CRITICAL.
                                                                    if ((i20 % 2 == 0 ? this.threatType != 74 : this.threatType != 13) && this.threatType != 14) {
                                                                        int i21 = (cursor + 70) - 1;
                                                                        phase = i21 % 128;
                                                                        // Type 109 reaches this test only when the earlier
                                                                        // 109/51 check took its odd branch.
                                                                        if (i21 % 2 == 0 ? this.threatType != 109 : this.threatType != 26) {
                                                                            // 27 is caught here as CRITICAL, so the later 27/60
                                                                            // test can never see it.
                                                                            if (this.threatType != 30 && this.threatType != 31 && this.threatType != 27) {
                                                                                int i22 = cursor;
                                                                                int i23 = ((i22 | 75) << 1) - (i22 ^ 75);
                                                                                phase = i23 % 128;
                                                                                if (this.threatType != 37 && this.threatType != 35 && this.threatType != 34) {
                                                                                    if (this.threatType != 39 && this.threatType != 40 && this.threatType != 57) {
                                                                                        int i24 = cursor;
                                                                                        int i25 = (i24 & 77) + (i24 | 77);
                                                                                        phase = i25 % 128;
                                                                                        if (this.threatType != 58 && this.threatType != 56) {
                                                                                            int i26 = cursor;
                                                                                            int i27 = (i26 ^ 19) + ((i26 & 19) << 1);
                                                                                            phase = i27 % 128;
                                                                                            // Last CRITICAL test; types passing it enter the
                                                                                            // HIDDEN band.
                                                                                            if (i27 % 2 == 0 ? this.threatType != 88 : this.threatType != 55) {
                                                                                                // Past this point the result is HIDDEN for every
                                                                                                // type: listed codes fall to the "\tHIDDEN" log, and
                                                                                                // unlisted ones reach the "No explicit default" log,
                                                                                                // so only the message differs.
                                                                                                if (this.threatType != 61 && this.threatType != 16) {
                                                                                                    int i28 = phase + 89;
                                                                                                    cursor = i28 % 128;
                                                                                                    if (this.threatType != 15) {
                                                                                                        int i29 = phase;
                                                                                                        int i30 = (i29 & 115) + (i29 | 115);
                                                                                                        cursor = i30 % 128;
                                                                                                        if (i30 % 2 != 0 ? this.threatType != 92 : this.threatType != 17) {
                                                                                                            if (this.threatType != 23 && this.threatType != 36) {
                                                                                                                int i31 = phase;
                                                                                                                int i32 = (i31 ^ 39) + ((i31 & 39) << 1);
                                                                                                                cursor = i32 % 128;
                                                                                                                // Parity picks 45 or 38, with 62 always tested; 45
                                                                                                                // is tested again unconditionally in a later check,
                                                                                                                // so it ends as HIDDEN either way.
                                                                                                                if ((i32 % 2 != 0 ? this.threatType != 45 : this.threatType != 38) && this.threatType != 62) {
                                                                                                                    if (this.threatType != 63 && this.threatType != 64) {
                                                                                                                        int i33 = cursor + 17;
                                                                                                                        phase = i33 % 128;
                                                                                                                        if (this.threatType != 69 && this.threatType != 5) {
                                                                                                                            if (this.threatType != 21) {
                                                                                                                                int i34 = phase + 13;
                                                                                                                                cursor = i34 % 128;
                                                                                                                                if ((i34 % 2 != 0 ? this.threatType != 27 : this.threatType != 60) && this.threatType != 45) {
                                                                                                                                    int i35 = phase + 101;
                                                                                                                                    cursor = i35 % 128;
                                                                                                                                    if (i35 % 2 != 0 ? this.threatType != 122 : this.threatType != 24) {
                                                                                                                                        if (this.threatType != 22 && this.threatType != 28 && this.threatType != 41) {
                                                                                                                                            int i36 = cursor + 51;
                                                                                                                                            phase = i36 % 128;
                                                                                                                                            if (this.threatType != 43) {
                                                                                                                                                if (this.threatType != 65 && this.threatType != 48) {
                                                                                                                                                    int i37 = cursor;
                                                                                                                                                    int i38 = ((i37 | 43) << 1) - (i37 ^ 43);
                                                                                                                                                    phase = i38 % 128;
                                                                                                                                                    if (this.threatType != 93) {
                                                                                                                                                        int i39 = phase + 45;
                                                                                                                                                        cursor = i39 % 128;
                                                                                                                                                        if (this.threatType != 54) {
                                                                                                                                                            // Reached only by a type that matched none of the
                                                                                                                                                            // codes in any band.
                                                                                                                                                            log("\tNo explicit default Severity set. Using HIDDEN.");
                                                                                                                                                            return ThreatSeverity.HIDDEN;
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                // Reached when a type matches one of the codes
                                                                                                // listed in the HIDDEN band.
                                                                                                log("\tHIDDEN");
                                                                                                ThreatSeverity severity = ThreatSeverity.HIDDEN;
                                                                                                int i40 = cursor;
                                                                                                int i41 = (i40 & 41) + (i40 | 41);
                                                                                                phase = i41 % 128;
                                                                                                if (i41 % 2 == 0) {
                                                                                                    int i42 = 50 / 0;
                                                                                                }
                                                                                                return severity;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Reached by a match in any test from type 4 down to
                                                        // the 88/55 test.
                                                        log("\tCRITICAL");
                                                        return ThreatSeverity.CRITICAL;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached by a match in any test from the 18/6/7/10 set down to type
                            // 71.
                            log("\tIMPORTANT");
                            return ThreatSeverity.IMPORTANT;
                        }
                    }
                }
            }
        }
        // Reached by a match in the outermost checks down to type 9.
        log("\tLOW");
        return ThreatSeverity.LOW;
    }
}
